// Stand-in for the StartApp ads SDK, written for this project from the app's own calls. There
// is no ad network here: nothing is ever fetched or shown.
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that never fills: loadAd() leaves isReady() false, and showAd(listener)
 * later reports adNotDisplayed. Listeners are never called from inside a call.
 */
public class StartAppAd implements Ad {

    private static boolean fillForTests = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    public StartAppAd(Context context) {
    }

    /**
     * For tests only. When true, a later loadAd() makes the ad ready (isReady() turns true once
     * the main looper has run). Static, so a test that sets it must set it back to false (the
     * default).
     */
    public static void setFillForTests(boolean fill) {
        fillForTests = fill;
    }

    public void loadAd() {
        if (!fillForTests) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows the ready ad, if any, with nobody listening. Returns whether one was shown.
     */
    public boolean showAd() {
        if (!ready) {
            return false;
        }
        ready = false;
        return true;
    }

    /**
     * With a ready ad the listener later hears adDisplayed and then, once the stand-in's user has
     * closed it, adHidden. Without one it later hears adNotDisplayed.
     */
    public boolean showAd(final AdDisplayListener listener) {
        final boolean shown = showAd();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!shown) {
                    listener.adNotDisplayed(StartAppAd.this);
                    return;
                }
                // adClicked is never called here, while the real SDK reports a click on the shown
                // ad.
                listener.adDisplayed(StartAppAd.this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.adHidden(StartAppAd.this);
                    }
                });
            }
        });
        return shown;
    }
}
