// Stands in for com.google.android.gms.ads.AdListener of Google Mobile Ads: the load callbacks of an AdView.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
