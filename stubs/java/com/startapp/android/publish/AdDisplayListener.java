// Stand-in for the StartApp ads SDK, written for this project from the app's own calls. There
// is no ad network here: nothing is ever fetched or shown.
package com.startapp.android.publish;

public interface AdDisplayListener {

    void adHidden(Ad ad);

    void adDisplayed(Ad ad);

    void adClicked(Ad ad);

    void adNotDisplayed(Ad ad);
}
