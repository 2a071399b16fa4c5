// Stand-in for the Facebook Audience Network SDK, written for this project from the app's own
// calls. There is no ad network here: nothing is ever fetched or shown.
package com.facebook.ads;

/**
 * Banner sizes. Height is in dp; the width always follows the parent.
 */
public final class AdSize {

    /**
     * Only two sizes; the real AdSize has more, and getWidth().
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
