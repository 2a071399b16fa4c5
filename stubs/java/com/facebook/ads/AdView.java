// Stand-in for the Facebook Audience Network SDK, written for this project from the app's own
// calls. There is no ad network here: nothing is ever fetched or shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * An empty banner view. loadAd() never fills: later, on the main thread, the listener gets
 * onError with code 1001 "No fill". Listeners are never called from inside a call.
 */
public class AdView extends RelativeLayout implements Ad {

    private static boolean fillForTests = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    /**
     * placementId and adSize go unused here, unlike the real AdView.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    /**
     * For tests only. When true, later loadAd() calls report onAdLoaded instead of a no-fill
     * error. Static, so a test that sets it must set it back to false (the default).
     */
    public static void setFillForTests(boolean fill) {
        fillForTests = fill;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Unlike the real AdView, nothing is requested or drawn; the result is posted: no fill unless
     * fillForTests was set.
     */
    public void loadAd() {
        if (destroyed) {
            return;
        }
        final boolean fill = fillForTests;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read now, so one set after loadAd() still hears the result.
                AdListener listener = adListener;
                if (destroyed || listener == null) {
                    return;
                }
                if (fill) {
                    listener.onAdLoaded(AdView.this);
                } else {
                    listener.onError(AdView.this, new AdError(AdError.NO_FILL, "No fill"));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
