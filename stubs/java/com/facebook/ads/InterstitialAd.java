// Stand-in for the Facebook Audience Network SDK, written for this project from the app's own
// calls. There is no ad network here: nothing is ever fetched or shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that never fills: loadAd() later, on the main thread, reports onError with
 * code 1001 "No fill", and isAdLoaded() stays false. Listeners are never called from inside a
 * call.
 */
public class InterstitialAd implements Ad {

    private static boolean fillForTests = false;
    private static int shownForTests;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener adListener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /**
     * For tests only. When true, later loadAd() calls report onAdLoaded (and isAdLoaded() turns
     * true) instead of a no-fill error. Static, so a test that sets it must set it back to false
     * (the default).
     */
    public static void setFillForTests(boolean fill) {
        fillForTests = fill;
    }

    /** For tests only: how many ads show() has shown in this process so far. */
    public static int shownForTests() {
        return shownForTests;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.adListener = listener;
    }

    /**
     * Unlike the real loadAd, nothing is fetched; a no-fill error is posted unless fillForTests
     * was set.
     */
    public void loadAd() {
        if (destroyed) {
            return;
        }
        final boolean fill = fillForTests;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (fill) {
                    loaded = true;
                }
                InterstitialAdListener listener = adListener;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this, new AdError(AdError.NO_FILL, "No fill"));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Shows a loaded ad: later the listener hears onInterstitialDisplayed and then, once the
     * stand-in's user has closed it, onInterstitialDismissed. Returns false and does nothing when
     * no ad is loaded.
     */
    public boolean show() {
        if (destroyed || !loaded) {
            return false;
        }
        // Unlike the real show(), no full-screen ad opens; only the callbacks are posted.
        loaded = false;
        shownForTests++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener listener = adListener;
                if (destroyed || listener == null) {
                    return;
                }
                listener.onInterstitialDisplayed(InterstitialAd.this);
                // Dismissal follows on the next looper pass by itself, where the real ad waits for
                // the user to close it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InterstitialAdListener listener = adListener;
                        if (destroyed || listener == null) {
                            return;
                        }
                        listener.onInterstitialDismissed(InterstitialAd.this);
                    }
                });
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        handler.removeCallbacksAndMessages(null);
    }
}
