/*
 * Robolectric tests that start MainActivity with LocalServices running, change the orientation
 * qualifier and check that the home grid, the search result grids, an artist's album grid and the
 * player queue lay themselves out again. start() keeps the ActivityController that rotate() needs,
 * so it must run before any rotate() in a test. Views fetched before rotate() are read again
 * afterwards, so these tests expect MainActivity to handle the configuration change in place
 * rather than be recreated.
 */
package lannotra.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import webservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    private ActivityController<MainActivity> controller;

    /**
     * Same launch as TestSupport.startApp, but the controller is kept so later rotations reach
     * this activity.
     */
    private MainActivity start() throws Exception {
        LocalServices.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        return controller.get();
    }

    private void rotate(String orientation) {
        // The leading + adds the orientation to the current qualifiers rather than replacing them,
        // so a tablet's sw720dp setting survives the rotation.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        // The configuration is copied from the resources after the qualifier change, so the
        // activity is handed the rotated one.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        TestSupport.idle();
    }

    private static int columns(MainActivity activity) {
        return columns(activity.findViewById(R.id.recyclerview));
    }

    private static int columns(View list) {
        // Columns are the GridLayoutManager's span count; the casts fail if the view is not a
        // RecyclerView or uses another layout manager.
        return ((GridLayoutManager) ((RecyclerView) list).getLayoutManager()).getSpanCount();
    }

    private static View screen(MainActivity activity) {
        // Looked up anew on each call, since searches and clicks put other fragments into
        // frame_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    /** The page at this position of the screen's tabs. */
    private static View page(MainActivity activity, int position) {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, so
        // rebuilding that tag finds the page fragment in the screen's child manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    private static View searchFor(MainActivity activity, String query) throws Exception {
        TestSupport.search(activity, query);
        final GridLayout songs = (GridLayout) screen(activity).findViewById(R.id.songs_grid);
        // The grid is found once and then polled; four song cells are taken as the finished answer
        // for the query.
        TestSupport.waitUntil(() -> songs.getChildCount() == 4);
        // Then later queued tasks answer too, so the sections they fill are complete before the
        // caller reads them.
        TestSupport.finishBackgroundTasks();
        return screen(activity);
    }

    private static int sidePaddingDp(MainActivity activity) {
        View grid = activity.findViewById(R.id.recyclerview);
        // Padding is in pixels: 96 px at density 2.0 gives 48 dp, and rounding absorbs fractional
        // densities.
        return Math.round(grid.getPaddingLeft() / activity.getResources().getDisplayMetrics().density);
    }

    private static int queueRule(MainActivity activity, int verb) {
        // getRules() is indexed by the verb, e.g. BELOW, and holds the anchor view's id there, or
        // 0 when that rule is unset.
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.songs_queue).getLayoutParams()).getRules()[verb];
    }

    @Test
    public void phoneHomeGridAndPlayerFollowTheOrientation() throws Exception {
        MainActivity activity = start();
        assertEquals(2, columns(activity));
        assertEquals(0, sidePaddingDp(activity));
        assertEquals(R.id.player_container, queueRule(activity, RelativeLayout.BELOW));

        rotate("land");
        assertEquals(3, columns(activity));
        assertEquals(48, sidePaddingDp(activity));
        // In landscape the queue is placed left of the video container instead of below the
        // player.
        assertEquals(R.id.youtube_view_container, queueRule(activity, RelativeLayout.LEFT_OF));

        rotate("port");
        assertEquals(2, columns(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.songs_queue).getVisibility());
    }

    @Test
    public void phoneSearchResultsAndAnArtistsAlbumsFollowTheOrientation() throws Exception {
        MainActivity activity = start();
        View results = searchFor(activity, "moon");
        GridLayout artists = (GridLayout) results.findViewById(R.id.artists_grid);
        GridLayout songs = (GridLayout) results.findViewById(R.id.songs_grid);
        assertEquals(2, artists.getColumnCount());
        assertEquals(1, songs.getColumnCount());

        rotate("land");
        assertEquals(4, artists.getColumnCount());
        assertEquals(2, songs.getColumnCount());
        rotate("port");
        assertEquals(2, artists.getColumnCount());
        assertEquals(4, artists.getChildCount());

        artists.getChildAt(0).performClick();
        TestSupport.idle();
        // Clicking the first artist opens its tabbed page; position 0 holds its albums grid.
        View albums = page(activity, 0).findViewById(R.id.recyclerview);
        assertEquals(2, columns(albums));
        rotate("land");
        assertEquals(3, columns(albums));
    }

    @Test
    @Config(qualifiers = "sw720dp-w720dp-h1024dp")
    public void tabletGridsGetAColumnMoreAndWiderSides() throws Exception {
        MainActivity activity = start();
        assertEquals(3, columns(activity));
        rotate("land");
        assertEquals(4, columns(activity));
        assertEquals(128, sidePaddingDp(activity));

        rotate("port");
        searchFor(activity, "moon").findViewById(R.id.albums_more_button).performClick();
        TestSupport.idle();
        assertEquals(2, columns(activity));
        rotate("land");
        assertEquals(4, columns(activity));
    }

    @Test
    public void anArtistsSongsStartBelowTheToolbarAndTabsOnPhonesAndTablets() throws Exception {
        // A portrait phone and a landscape large tablet; the full qualifier string is set, without
        // +, so nothing from the previous round carries over.
        for (String device : new String[] {"w411dp-h731dp-port", "sw800dp-w1280dp-h800dp-land"}) {
            RuntimeEnvironment.setQualifiers(device);
            MainActivity activity = start();
            ((GridLayout) searchFor(activity, "moon").findViewById(R.id.artists_grid)).getChildAt(0).performClick();
            TestSupport.idle();
            ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1).performClick();
            final View songs = page(activity, 1);
            final RecyclerView list = (RecyclerView) songs.findViewById(R.id.recyclerview);
            TestSupport.waitUntil(() -> list.getChildCount() > 0);
            int[] row = new int[2];
            int[] bar = new int[2];
            list.getChildAt(0).getLocationInWindow(row);
            View toolbarContainer = activity.findViewById(R.id.toolbar_container);
            toolbarContainer.getLocationInWindow(bar);
            // The first row's window y must lie at or below the toolbar container's bottom edge;
            // the device string names the failing round.
            assertTrue(device, row[1] >= bar[1] + toolbarContainer.getHeight());
            // The rows lie on the list's own background, not on a coloured band.
            assertNull(songs.findViewById(R.id.colored_background_view));
            // Tears this activity down before the next round launches another with the next
            // qualifiers.
            controller.pause().stop().destroy();
        }
    }
}
