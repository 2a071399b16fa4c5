// Stand-in for the Facebook Audience Network SDK, written for this project from the app's own
// calls. There is no ad network here: nothing is ever fetched or shown.
package com.facebook.ads;

/**
 * Lacks the real AdListener's onLoggingImpression.
 */
public interface AdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
