package com.lorlavel.contactsapp.controller

import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.lorlavel.contactsapp.listener.BillingUpdatedListener
import com.lorlavel.contactsapp.util.LogUtils
import org.jetbrains.anko.toast

/**
 * Handler to GooglePlay In-app Billing Service
 */
class InAppBillingManager(
    private val activity: AppCompatActivity,
    private val billingUpdatesListener: BillingUpdatedListener?
): PurchasesUpdatedListener {

    /**
     * Registering this object as the listener sends every purchase result, including ones from
     * launchBillingFlow, to onPurchasesUpdated.
     */
    internal val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    private val TAG: String = InAppBillingManager::class.java.simpleName

    /**
     * The setup callback runs even when setup fails, so onBillingClientSetupFinished does not mean
     * the client is ready.
     */
    init {
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(Runnable {
            // Notifying the listener that billing client is ready
            billingUpdatesListener?.onBillingClientSetupFinished()
        })
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        // A null billingResult falls through to the else branch and is treated as a failure.
        when (billingResult?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // The listener is notified before acknowledgement, so it may see purchases that
                // are not yet acknowledged.
                billingUpdatesListener?.onPurchasesUpdated(purchases)
                if (purchases != null) {
                    for (purchase in purchases) {
                        acknowledgePurchase(purchase = purchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> LogUtils.i(TAG,
                "onPurchasesUpdated() – user cancelled the purchase flow – skipping")
            else -> {
                LogUtils.w(TAG, "onPurchasesUpdated() got unknown resultCode: ${billingResult?.responseCode}")
                // Toasting on a finishing activity is skipped.
                if(!activity.isFinishing)
                    activity.toast("Purchase failed, the transaction was not successful")
            }
        }
    }

    /**
     * Calls the billing client functions to query sku details and control the purchase flow
     * from the activity
     */
    fun queryPurchases() {
        val queryToExecute = Runnable {
            // This is the synchronous query of cached purchases. It runs on whatever thread
            // executeServiceRequest uses.
            val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            onQueryPurchasesFinished(purchasesResult)
        }
        executeServiceRequest(queryToExecute)
    }

    /**
     * Consume the PRO version SKU so we can make a new purchase
     */
    fun consumeAsync(purchaseToken: String) {
        // The callback is skipped when the result is null.
        val onConsumeListener = ConsumeResponseListener { billingResult, purchaseToken ->
            if (billingResult != null) {
                billingUpdatesListener?.onConsumeFinished(purchaseToken, billingResult)
            }
        }
        val consumeRequest = Runnable {
            // Creating a runnable from the request to use it inside our connection retry policy below
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
            billingClient.consumeAsync(consumeParams, onConsumeListener)
        }
        executeServiceRequest(consumeRequest)
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private fun onQueryPurchasesFinished(result: Purchase.PurchasesResult) {
        // Quit on a bad result code
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            LogUtils.w(TAG, "Billing client was null or result code (${result.responseCode}) was bad – quitting")
            return
        }

        LogUtils.d(TAG, "Query inventory was successful.")
        billingUpdatesListener?.onPurchasesQueried(result)
    }

    /**
     * Initialize service connection
     */
    private fun startServiceConnection(runnable: Runnable) {
        // The runnable runs whatever the setup result is, so queued requests may run against a
        // client that failed to connect.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Run the pending request once setup has finished
                runnable.run()
            }

            // Nothing reconnects here. The next executeServiceRequest call starts a new
            // connection.
            override fun onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        })
    }

    /**
     * Execute service request
     */
    private fun executeServiceRequest(runnable: Runnable) {
        // When the client is not ready, the request is deferred until the next connection
        // completes rather than dropped.
        if (billingClient.isReady) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            startServiceConnection(runnable)
        }
    }

    /**
     * Handle purchase update using BillingFlow provided by Google Play
     */
    fun launchBillingFlow(skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Purchase flow
     * initiate the billing purchase
     */
    fun initiatePurchaseFlow(skusList: MutableList<String>, @BillingClient.SkuType billingType: String, onSkuDetailsResponse: OnSkuDetailsResponse?) {
        // When the client is not ready, the request is only logged and never queued, unlike the
        // other requests.
        if (billingClient.isReady) {
            val payload = Runnable {
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(skusList).setType(billingType)
                billingClient.querySkuDetailsAsync(
                    params.build()
                ) { billingResult, skuDetailsList ->
                    when (billingResult?.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            LogUtils.e("querySkuDetailsAsync", "responseCode: $billingResult?.responseCode")
                            skuDetailsList.forEach { skuDetails ->
                                if (skuDetails.sku == "pro_version") {
                                    // The billing flow is launched only when no callback is given.
                                    // Otherwise the caller decides.
                                    onSkuDetailsResponse?.onResponse(skuDetails) ?: launchBillingFlow(skuDetails)
                                }
                            }
                        }
                        else -> LogUtils.e("querySkuDetailsAsync", "responseCode: $billingResult?.responseCode")
                    }

                }
            }
            executeServiceRequest(payload)
        } else {
            LogUtils.e("querySkuDetailsAsync", "Billing Client not ready")
        }
    }

    /**
     * Acknowledge a purchase
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        // Purchases that are already acknowledged are skipped, so calling this again for the same
        // purchase sends no new request.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), object :
                AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                    // The acknowledgement result is not used
                }
            })
        }
    }

    interface OnSkuDetailsResponse {
        fun onResponse(skuDetails: SkuDetails)
    }
}
