package com.lorlavel.contactsapp.mvp.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lorlavel.contactsapp.R
import com.lorlavel.contactsapp.common.Constant
import com.lorlavel.contactsapp.dialog.BaseBottomSheetFragment

/**
 * Bottom sheet offering the premium upgrade. When shown it asks the activity (a
 * PurchaseFlowListener) to look up the product; the price comes back by the
 * Constant.ACTION_SHOW_PRICE broadcast. The upgrade button's click goes to the activity's
 * onClick.
 */
class PremiumFragment : BaseBottomSheetFragment() {

    interface PurchaseFlowListener {
        fun initPurchaseFlow()
    }

    private val priceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            view?.findViewById<TextView>(R.id.tvPrice)?.text = intent.getStringExtra(Constant.KEY_PRICE)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_premium
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnUpgrade).setOnClickListener(activity as? View.OnClickListener)

        val filter = IntentFilter(Constant.ACTION_SHOW_PRICE)
        // From Android 13 a receiver registered at run time must say whether other apps may reach
        // it; the price is sent by this app only.
        if (Build.VERSION.SDK_INT >= 33) {
            requireContext().registerReceiver(priceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(priceReceiver, filter)
        }
        // Registered first, so the price answered by the lookup is not missed.
        (activity as? PurchaseFlowListener)?.initPurchaseFlow()
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(priceReceiver)
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(): PremiumFragment {
            return PremiumFragment()
        }
    }
}
