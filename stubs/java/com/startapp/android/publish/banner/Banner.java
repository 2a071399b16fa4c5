// Stand-in for the StartApp ads SDK, written for this project from the app's own calls. There
// is no ad network here: the banner is an empty view that is only shown or hidden.
package com.startapp.android.publish.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {

    public Banner(Context context) {
        super(context);
    }

    public void showBanner() {
        setVisibility(VISIBLE);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }
}
