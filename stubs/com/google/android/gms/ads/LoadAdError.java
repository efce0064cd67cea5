// Stands in for com.google.android.gms.ads.LoadAdError of Google Mobile Ads: why an ad did not load.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() { return "LoadAdError " + code + ": " + message; }
}
