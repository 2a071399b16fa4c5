// Stand-in for the StartApp ads SDK, written for this project from the app's own calls. There
// is no ad network here: nothing is ever fetched or shown.
package com.startapp.android.publish;

import android.content.Context;

public final class StartAppSDK {

    private StartAppSDK() {
    }

    /**
     * Nothing to set up without an ad network.
     */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
