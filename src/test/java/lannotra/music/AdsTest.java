/*
 * Checks ad behaviour in Robolectric: the banner fallback order, how often interstitials appear
 * while videos load, and that no ads show on Google's network. Fill flags on the ad classes decide
 * whether their requests get an ad. Time is moved on by idling the main looper.
 */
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
import com.google.android.youtube.player.YouTubePlayerFragment;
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

    /**
     * Runs after every test so no fill flag carries over and each test starts with no ads
     * available.
     */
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
        // The Facebook banner sits just before the StartApp banner, which is still showing.
        assertTrue(root.getChildAt(root.getChildCount() - 2) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // From now on the Facebook banner's next request gets an ad.
        AdView.setFillForTests(true);
        // 29 seconds is just short of the 30-second retry, so the StartApp banner must still show;
        // one more second triggers the retry, whose fill hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void anInterstitialAtMostOnceEveryFiveLoadedVideos() throws Exception {
        // Six tracks, so loads 1 to 6 go forward to the end and loads 7 to 10 come back.
        String[] tracks = {"Queen|Bohemian Rhapsody", "Coldplay|Yellow", "Coldplay|Fix You", "Adele|Hello",
                "Daft Punk|Get Lucky", "Nirvana|Smells Like Teen Spirit"};
        InterstitialAd.setFillForTests(true);
        MainActivity activity = TestSupport.startWithPlaylist(tracks);
        LinearLayout root = (LinearLayout) activity.findViewById(R.id.root_view);
        TestSupport.waitUntil(() -> root.getChildAt(root.getChildCount() - 1) instanceof Banner);
        // Interstitials shown before playback are left out by counting from here.
        int shown = InterstitialAd.shownForTests();

        // Play the playlist, go forward to its end, then back: ten videos loaded.
        TestSupport.menu(TestSupport.row(activity, 0).findViewById(R.id.playlist_menu), R.string.playlist_menu_play);
        String video = null;
        int firstAd = 0;
        for (int loaded = 1; loaded <= 10; loaded++) {
            if (loaded > 1) {
                // Forward clicks for loads 2 to 6 reach the sixth track; back clicks for loads 7
                // to 10 return to the second.
                activity.findViewById(loaded <= tracks.length ? R.id.forward_button : R.id.backward_button).performClick();
            }
            String previous = video;
            // Waits for a video id different from the previous one, so each pass counts exactly
            // one new load.
            TestSupport.waitUntil(() -> YouTubePlayerFragment.currentPlayerForTests().getLoadedVideoId() != null
                    && !YouTubePlayerFragment.currentPlayerForTests().getLoadedVideoId().equals(previous));
            video = YouTubePlayerFragment.currentPlayerForTests().getLoadedVideoId();
            TestSupport.idle();
            int ads = InterstitialAd.shownForTests() - shown;
            // MusicPlayer outlives the activity, so its count of loaded videos may not start at 0.
            if (firstAd == 0 && ads == 1) {
                firstAd = loaded;
            }
            // Expected count: 0 before the first ad, then one more every five loads. With firstAd
            // 3, loads 3 to 7 expect 1 and load 8 expects 2.
            assertEquals("after video " + loaded, firstAd == 0 ? 0 : 1 + (loaded - firstAd) / 5, ads);
        }
        // Whatever count MusicPlayer started from, the first ad has to come within the first five
        // loads.
        assertTrue(firstAd >= 1 && firstAd <= 5);
    }

    @Test
    public void noAdsOnGooglesNetwork() throws Exception {
        String base = LocalServices.start();
        // Set before the activity is built so its network check uses this lookup on the local
        // services.
        System.setProperty("network.check.url", base + "/ipinfo/66.249.66.1");
        InterstitialAd.setFillForTests(true);
        StartAppAd.setFillForTests(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the check has decided it is Google's network, so the ad setup below has seen
        // that answer.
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
