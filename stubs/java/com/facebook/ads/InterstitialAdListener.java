// Stand-in for the Facebook Audience Network SDK, written for this project from the app's own
// calls. There is no ad network here: nothing is ever fetched or shown.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
