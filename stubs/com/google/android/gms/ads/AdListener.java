// Stand-in for AdMob's AdListener (an ad service not rebuilt here): the callbacks this app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
