// Stand-in for the YouTube Android Player API, written for this project from the app's own
// calls. There is no YouTube service here: no video is fetched or played.
package com.google.android.youtube.player;

/**
 * Lacks the real enum's getErrorDialog and isUserRecoverableError.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    UNKNOWN_ERROR
}
