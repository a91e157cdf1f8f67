package com.lorlavel.contactsapp.listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Results of the in-app billing manager, reported to the screen that started it.
 */
public interface BillingUpdatedListener {
    void onBillingClientSetupFinished();

    void onPurchasesUpdated(List<Purchase> purchases);

    void onConsumeFinished(String token, BillingResult result);

    void onPurchasesQueried(Purchase.PurchasesResult result);
}
