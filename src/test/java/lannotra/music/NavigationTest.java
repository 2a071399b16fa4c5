/*
 * Drives the toolbar Up button and the Back key through MainActivity. Up is checked by building a
 * two-entry fragment back stack (open a playlist, then search) and popping one entry. The Back
 * tests first wait for startup and its ads. They then move Robolectric's clock between presses so
 * each press lands inside or outside the exit window. The InterstitialAd and StartAppAd fill flags
 * are static: each test turns one on and the After method turns both off.
 */
package lannotra.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import com.facebook.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Up and Back. MainActivity is instrumented so that the clock timing Back presses is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "lannotra.music.MainActivity")
public class NavigationTest {

    /**
     * Runs after every test so that a ready ad left over from one test can't decide the exit path
     * of the next.
     */
    @After
    public void noFill() {
        InterstitialAd.setFillForTests(false);
        StartAppAd.setFillForTests(false);
    }

    @Test
    public void upGoesBackOneScreen() throws Exception {
        MainActivity activity = TestSupport.startApp();
        RecyclerView playlists = (RecyclerView) activity.findViewById(R.id.recyclerview);
        playlists.getChildAt(0).performClick();
        TestSupport.idle();
        // Naming the new playlist in the dialog creates its tile, which then sits at child 0 ahead
        // of the add tile; clicking its cover grid opens it as the first back stack entry.
        TestSupport.answerDialog("Road trip", DialogInterface.BUTTON_POSITIVE);
        playlists.getChildAt(0).findViewById(R.id.artist_cover_grid).performClick();
        TestSupport.idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("abba", true);
        TestSupport.idle();
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Up pops one entry, going from the search screen back to the playlist, and the toolbar
        // shows that playlist's name again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        TestSupport.idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Road trip", toolbar.getTitle());
    }

    /** Starts the app and waits until its network check has answered and the ads it loads are in. */
    private static MainActivity startWithAds() throws Exception {
        MainActivity activity = TestSupport.startApp();
        LinearLayout root = (LinearLayout) activity.findViewById(R.id.root_view);
        // The banner is appended as the root layout's last child, so its arrival marks the point
        // where the ads are in.
        TestSupport.waitUntil(() -> root.getChildAt(root.getChildCount() - 1) instanceof Banner);
        TestSupport.idle();
        // Robolectric's clock starts near 0, the time the app keeps for "no press yet".
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        return activity;
    }

    @Test
    public void backOnTheHomeScreenExitsOnASecondPressWithin2sThroughAReadyAd() throws Exception {
        InterstitialAd.setFillForTests(true);
        MainActivity activity = startWithAds();

        // These two presses are 2500 ms apart, beyond the 2 s window, so the second counts as a
        // new first press and shows the toast again.
        activity.onBackPressed();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please click back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // This press comes 1900 ms after the previous one, inside the window, so it exits;
        // finishing happens only once posted main-looper work runs, which is why isFinishing stays
        // false until idle.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1900));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitShowsAReadyStartAppAdWhenNoFacebookAdIsReady() throws Exception {
        StartAppAd.setFillForTests(true);
        MainActivity activity = startWithAds();

        // The clock is not advanced, so the presses are 0 ms apart and the second exits, this time
        // with only StartAppAd filled.
        activity.onBackPressed();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }
}
