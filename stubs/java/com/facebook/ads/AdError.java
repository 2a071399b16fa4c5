// Stand-in for the Facebook Audience Network SDK, written for this project from the app's own
// calls. There is no ad network here: nothing is ever fetched or shown.
package com.facebook.ads;

/**
 * Why an ad could not be loaded. The stand-in ads only ever report {@link #NO_FILL}.
 */
public class AdError {

    public static final int NO_FILL = 1001;

    private final int errorCode;

    /**
     * Drops the message; the real AdError keeps it for getErrorMessage().
     */
    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
