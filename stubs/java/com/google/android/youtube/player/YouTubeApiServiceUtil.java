// Stand-in for the YouTube Android Player API, written for this project from the app's own
// calls. There is no YouTube service here: no video is fetched or played.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

public final class YouTubeApiServiceUtil {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeApiServiceUtil() {
    }

    /**
     * SUCCESS when the YouTube app is installed on the device, SERVICE_MISSING otherwise.
     */
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        try {
            // Unlike the real API, a disabled or outdated YouTube app still gives SUCCESS here.
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return YouTubeInitializationResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return YouTubeInitializationResult.SERVICE_MISSING;
        }
    }
}
