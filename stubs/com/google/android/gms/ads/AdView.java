// Stands in for com.google.android.gms.ads.AdView of Google Mobile Ads: a plain banner view of the
// requested size, filled locally (no network). A request without an ad unit id or a size fails,
// as the real one does; the listener is called on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) { adSize = size; requestLayout(); }

    public void setAdUnitId(String id) { adUnitId = id; }

    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        final boolean ok = adSize != null && adUnitId != null && !adUnitId.isEmpty();
        post(() -> {
            loaded = ok;
            invalidate();
            if (listener == null) return;
            if (ok) listener.onAdLoaded();
            else listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Ad unit id or size not set"));
        });
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (adSize == null) { super.onMeasure(widthSpec, heightSpec); return; }
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.getWidth() * d), widthSpec),
                resolveSize(Math.round(adSize.getHeight() * d), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) return;
        canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xE0));
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f, paint);
    }
}
