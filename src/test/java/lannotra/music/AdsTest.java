package lannotra.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import webservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void noFill() {
        AdView.setFillForTests(false);
        InterstitialAd.setFillForTests(false);
        StartAppAd.setFillForTests(false);
    }

    @Test
    public void startAppBannerStandsInUntilTheFacebookBannerLoadsOnItsRetry30sLater() throws Exception {
        MainActivity activity = TestSupport.startApp();
        LinearLayout root = (LinearLayout) activity.findViewById(R.id.root_view);
        // The network check answers that 127.0.0.1 is not Google's, so both banners go at the end.
        TestSupport.waitUntil(() -> root.getChildAt(root.getChildCount() - 1) instanceof Banner);
        View banner = root.getChildAt(root.getChildCount() - 1);
        assertTrue(root.getChildAt(root.getChildCount() - 2) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        AdView.setFillForTests(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void noAdsOnGooglesNetwork() throws Exception {
        String base = LocalServices.start();
        System.setProperty("network.check.url", base + "/ipinfo/66.249.66.1");
        InterstitialAd.setFillForTests(true);
        StartAppAd.setFillForTests(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(GoogleNetworkCheck::isGoogleNetwork);

        LinearLayout root = (LinearLayout) activity.findViewById(R.id.root_view);
        for (int i = 0; i < root.getChildCount(); i++) {
            assertFalse(root.getChildAt(i) instanceof AdView || root.getChildAt(i) instanceof Banner);
        }
        // Leaving shows no exit ad: the second Back finishes at once.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
