/*
 * Drives MainActivity in Robolectric through the search, artist, album, tag and similar-songs
 * screens. It asserts what each shows, how empty, failed and retried requests appear, and that
 * closing a screen drops its layout listeners. Requests finish asynchronously, so tests wait with
 * TestSupport.waitUntil or queue background tasks and run them by hand, and
 * LocalServices.setFailing makes requests fail and then succeed on retry. Helpers at the end find
 * the current screen in frame_container, the pages of its ViewPager by their tag, and the grids,
 * lists, texts and images inside them.
 */
package lannotra.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import webservices.LocalServices;

/**
 * Search, artist, album, tag and similar-songs screens against the Last.fm replacement, whose
 * data (stubs/data/lastfm.json) has five artists, albums and songs matching "moon" and
 * "[unknown]" entries next to real ones.
 */
@RunWith(RobolectricTestRunner.class)
// Tall enough that the album screen lays out its header and every track.
@Config(qualifiers = "h900dp")
public class BrowseScreensTest {

    @Test
    public void searchShowsFourOfEachAndMoreOpensTheFullLists() throws Exception {
        MainActivity activity = TestSupport.startApp();
        // Uppercase shows that matching ignores case while the toolbar keeps the query as typed.
        TestSupport.search(activity, "MOON");
        View screen = searchResults(activity);
        assertEquals("MOON", toolbar(activity).getTitle());
        assertEquals("Moon Harbour", text(grid(screen, R.id.artists_grid).getChildAt(0), R.id.artist_title));
        assertEquals("Tidal Moon", text(grid(screen, R.id.albums_grid).getChildAt(0), R.id.artist_title));
        assertEquals("Moonwake", text(grid(screen, R.id.songs_grid).getChildAt(0), R.id.track_title));

        int[] buttons = {R.id.artists_more_button, R.id.albums_more_button, R.id.songs_more_button};
        String[] titles = {"Artists", "Albums", "Songs"};
        // Each More button opens the full list of five; Back returns to the results before the
        // next button.
        for (int i = 0; i < 3; i++) {
            searchResults(activity).findViewById(buttons[i]).performClick();
            TestSupport.idle();
            assertEquals(titles[i], toolbar(activity).getTitle());
            // All five matches, against the four the grid shows.
            assertEquals(5, list(screen(activity)).getAdapter().getItemCount());
            activity.onBackPressed();
            TestSupport.idle();
        }

        // Opens the first song's popup menu; clickPopupItem picks the entry by its label.
        grid(searchResults(activity), R.id.songs_grid).getChildAt(0).findViewById(R.id.song_menu).performClick();
        TestSupport.clickPopupItem("Similar songs");
        // The subtitle names the artist and the track the similar songs are for.
        assertEquals("Moon Harbour - Moonwake", toolbar(activity).getSubtitle());
    }

    @Test
    public void hashSearchFindsTheTagsArtistsAlbumsAndSongs() throws Exception {
        MainActivity activity = TestSupport.startApp();
        // The leading # turns the query into a tag lookup, not a name search.
        TestSupport.search(activity, "#folk");
        final View screen = screen(activity);
        TestSupport.waitUntil(() -> grid(screen, R.id.songs_grid).getChildCount() == 4
                && grid(screen, R.id.artists_grid).getChildCount() > 0 && grid(screen, R.id.albums_grid).getChildCount() > 0);
        // The tag's third artist is "[unknown]", which is left out.
        assertEquals(2, grid(screen, R.id.artists_grid).getChildCount());
        assertEquals("Half Moon", text(grid(screen, R.id.artists_grid).getChildAt(0), R.id.artist_title));
        assertEquals(2, grid(screen, R.id.albums_grid).getChildCount());
        assertEquals("Radio Moon", text(grid(screen, R.id.albums_grid).getChildAt(1), R.id.artist_title));
        // With only two artists there is nothing more to open, so the button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.artists_more_button).getVisibility());
    }

    @Test
    public void nothingFoundWhenOnlyUnknownEntriesMatchAndCloseGoesBack() throws Exception {
        MainActivity activity = TestSupport.startApp();
        // Counted on the home screen first, so the last check compares against its own listeners.
        int layoutListeners = layoutListeners(activity);
        // The service finds the artist, album and song named "[unknown]"; all are left out.
        TestSupport.search(activity, "unknown");
        final View screen = screen(activity);
        TestSupport.waitUntil(() -> screen.findViewById(R.id.nothing_found_container).getVisibility() == View.VISIBLE);
        // Empty sections are hidden altogether and the progress bar goes away.
        assertEquals(View.GONE, screen.findViewById(R.id.artists_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());

        screen.findViewById(R.id.close_button).performClick();
        TestSupport.idle();
        // Back on the home screen, whose toolbar shows the app name.
        assertEquals(activity.getString(R.string.app_name), toolbar(activity).getTitle());
        // The closed screen's grids no longer lay themselves out with the window.
        assertEquals(layoutListeners, layoutListeners(activity));
    }

    /** How many global layout listeners the window's view tree holds. */
    private static int layoutListeners(MainActivity activity) throws Exception {
        // Reads a hidden field by reflection; it stays null until a listener is first added, which
        // counts as zero.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(activity.getWindow().getDecorView().getViewTreeObserver());
        if (listeners == null) {
            return 0;
        }
        // The field's type is not public, so size is looked up on its runtime class and made
        // accessible.
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (Integer) size.invoke(listeners);
    }

    @Test
    public void noArtistsAndAFailedAlbumSearchShowTheErrorPanelAndRetryFindsNothing() throws Exception {
        MainActivity activity = TestSupport.startApp();
        // The three searches are run here one by one, the album search while the service fails.
        List<Runnable> requests = new ArrayList<>();
        // Background tasks are collected here instead of run, so the test decides when each one
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        TestSupport.search(activity, "zzz");
        View screen = screen(activity);
        requests.remove(0).run();
        LocalServices.setFailing(true);
        requests.remove(0).run();
        LocalServices.setFailing(false);
        requests.remove(0).run();
        // Delivers the three results; a single failed section is enough for the error panel even
        // though the other two answered.
        TestSupport.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connection_error_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());

        // Retry queues new requests; running them all with the service working finds nothing for
        // "zzz".
        screen.findViewById(R.id.connection_error_button).performClick();
        while (!requests.isEmpty()) {
            requests.remove(0).run();
        }
        TestSupport.idle();
        // With nothing found anywhere, the nothing-found panel takes the error panel's place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nothing_found_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.connection_error_container).getVisibility());
    }

    @Test
    public void searchErrorShowsThePanelAndRetryLoadsTheResults() throws Exception {
        MainActivity activity = TestSupport.startApp();
        final View screen = failThenRetry(activity, "moon");
        // Four in each grid once all three retried searches have answered.
        TestSupport.waitUntil(() -> grid(screen, R.id.songs_grid).getChildCount() == 4
                && grid(screen, R.id.artists_grid).getChildCount() == 4 && grid(screen, R.id.albums_grid).getChildCount() == 4);
        assertEquals(View.GONE, screen.findViewById(R.id.connection_error_container).getVisibility());
        assertEquals("Moon Harbour", text(grid(screen, R.id.artists_grid).getChildAt(0), R.id.artist_title));

        // A failed tag search retries the tag's lookups, not name searches.
        final View tagScreen = failThenRetry(activity, "#folk");
        TestSupport.waitUntil(() -> grid(tagScreen, R.id.songs_grid).getChildCount() == 4
                && grid(tagScreen, R.id.artists_grid).getChildCount() == 2 && grid(tagScreen, R.id.albums_grid).getChildCount() == 2);
        assertEquals("Half Moon", text(grid(tagScreen, R.id.artists_grid).getChildAt(0), R.id.artist_title));
    }

    /** Searches while the service fails, sees the error panel, then retries once it works again. */
    private static View failThenRetry(MainActivity activity, String query) throws Exception {
        LocalServices.setFailing(true);
        TestSupport.search(activity, query);
        final View screen = screen(activity);
        TestSupport.waitUntil(() -> screen.findViewById(R.id.connection_error_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        // The album and song searches fail too before the service recovers.
        TestSupport.finishBackgroundTasks();

        LocalServices.setFailing(false);
        // Failing is off before the retry, so the new requests succeed.
        screen.findViewById(R.id.connection_error_button).performClick();
        return screen;
    }

    @Test
    public void artistScreenShowsAlbumsSongsSimilarArtistsAndInfo() throws Exception {
        MainActivity activity = openArtist("Moon Harbour");
        assertEquals("Moon Harbour", toolbar(activity).getTitle());
        // The tab strip is the first child of the sliding tabs view, with a TextView per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        String[] titles = {"Albums", "Songs", "Similar", "Info"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
        }
        final View info = tab(activity, 3);
        // Waits for every tab: two albums, four songs, some similar artists and the visible info
        // text.
        TestSupport.waitUntil(() -> list(tab(activity, 0)).getAdapter().getItemCount() == 2
                && list(tab(activity, 1)).getAdapter().getItemCount() == 4
                && list(tab(activity, 2)).getAdapter().getItemCount() > 0
                && info.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        assertEquals("Tidal Moon", text(list(tab(activity, 0)).getChildAt(0), R.id.album_title));
        assertEquals("Low Tide", text(list(tab(activity, 1)).getChildAt(0), R.id.track_title));
        // Durations are shown as minutes and seconds.
        assertEquals("4:05", text(list(tab(activity, 1)).getChildAt(0), R.id.track_duration));
        // Silver Moth and Blue Moon Band; the third similar artist, "[unknown]", is left out.
        assertEquals(2, list(tab(activity, 2)).getAdapter().getItemCount());
        assertEquals("Silver Moth", text(list(tab(activity, 2)).getChildAt(0), R.id.artist_title));
        assertEquals("Moon Harbour is a dream pop duo from a small fishing town.", text(info, R.id.artist_info).trim());
        // The artist's image and Tidal Moon's cover load; Harbour Nights has none and keeps the placeholder.
        TestSupport.waitUntil(() -> loaded(info, R.id.artist_cover_art) && loaded(list(tab(activity, 0)).getChildAt(0), R.id.album_cover_art));
        // A ColorDrawable is the placeholder left when no cover is loaded.
        assertTrue(((ImageView) list(tab(activity, 0)).getChildAt(1).findViewById(R.id.album_cover_art)).getDrawable() instanceof ColorDrawable);
    }

    @Test
    public void albumScreenShowsHeaderAndTracksAndPlayQueuesTheAlbum() throws Exception {
        MainActivity activity = openFirstAlbum();
        assertEquals("Tidal Moon", toolbar(activity).getTitle());
        assertEquals("Moon Harbour", toolbar(activity).getSubtitle());
        RecyclerView tracks = list(screen(activity));
        // Header plus three tracks: the fourth, by "[unknown]", is left out.
        assertEquals(4, tracks.getAdapter().getItemCount());
        View header = tracks.getChildAt(0);
        assertEquals("Tidal Moon", text(header, R.id.album_title));
        assertEquals("Moon Harbour", text(header, R.id.artist_title));
        // Three tags at most, "albums i own" skipped.
        assertEquals("#dream pop", text(header, R.id.album_tag_title1));
        assertEquals("#indie", text(header, R.id.album_tag_title2));
        assertEquals("#night", text(header, R.id.album_tag_title3));
        TestSupport.waitUntil(() -> loaded(screen(activity), R.id.album_cover_art));
        // Row 2 is the second track, because row 0 is the header.
        View second = tracks.getChildAt(2);
        assertEquals("2", text(second, R.id.track_position));
        assertEquals("Moonwake", text(second, R.id.track_title));
        assertEquals("3:18", text(second, R.id.track_duration));

        // Play queues the album's three tracks, not the header.
        header.findViewById(R.id.album_play).performClick();
        TestSupport.idle();
        RecyclerView queue = (RecyclerView) activity.findViewById(R.id.songs_queue);
        assertEquals(3, queue.getAdapter().getItemCount());
    }

    @Test
    public void albumTagOpensTheTagScreenWithArtistsAndAlbums() throws Exception {
        final MainActivity activity = openFirstAlbum();
        // The header's second tag, "#indie".
        list(screen(activity)).getChildAt(0).findViewById(R.id.album_tag_title2).performClick();
        TestSupport.idle();
        assertEquals("#indie", toolbar(activity).getTitle());
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // A tag screen has only Artists and Albums tabs.
        assertEquals(2, strip.getChildCount());
        assertEquals("Artists", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Albums", ((TextView) strip.getChildAt(1)).getText().toString());
        TestSupport.waitUntil(() -> list(tab(activity, 0)).getAdapter().getItemCount() > 0
                && list(tab(activity, 1)).getAdapter().getItemCount() > 0);
        assertEquals("Moon Harbour", text(list(tab(activity, 0)).getChildAt(0), R.id.artist_title));
        assertEquals("Blue Moon Band", text(list(tab(activity, 0)).getChildAt(1), R.id.artist_title));
        assertEquals(2, list(tab(activity, 0)).getAdapter().getItemCount());
        assertEquals("Harbour Nights", text(list(tab(activity, 1)).getChildAt(1), R.id.album_title));
        assertEquals(2, list(tab(activity, 1)).getAdapter().getItemCount());
    }

    @Test
    public void songMenuSimilarListsSimilarSongs() throws Exception {
        final MainActivity activity = openArtist("Moon Harbour");
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // Selects the Songs tab so its list lays out its rows.
        strip.getChildAt(1).performClick();
        TestSupport.waitUntil(() -> list(tab(activity, 1)).getAdapter().getItemCount() == 4);
        // Row 1 is the artist's second song.
        View moonwake = list(tab(activity, 1)).getChildAt(1);
        assertEquals("Moonwake", text(moonwake, R.id.track_title));
        moonwake.findViewById(R.id.song_menu).performClick();
        TestSupport.clickPopupItem("Similar songs");

        assertEquals("Similar songs", toolbar(activity).getTitle());
        assertEquals("Moon Harbour - Moonwake", toolbar(activity).getSubtitle());
        final RecyclerView similar = list(screen(activity));
        TestSupport.waitUntil(() -> similar.getAdapter().getItemCount() > 0);
        // Songs of the similar artists, then songs sharing the album's tags; the two by
        // "[unknown]" are left out.
        assertEquals(7, similar.getAdapter().getItemCount());
        assertEquals("Silver Moth", text(similar.getChildAt(0), R.id.artist_title));
        assertEquals("Glasswing", text(similar.getChildAt(0), R.id.track_title));
    }

    @Test
    public void artistWithNothingShowsEachTabsUnavailablePanel() throws Exception {
        final MainActivity activity = openArtist("Moonfall");
        // Every one of the four tabs must reach its unavailable panel.
        TestSupport.waitUntil(() -> {
            for (int i = 0; i < 4; i++) {
                if (tab(activity, i).findViewById(R.id.unavailable_container).getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 0; i < 4; i++) {
            // No tab is left with a spinner or an error panel.
            assertEquals(View.GONE, tab(activity, i).findViewById(R.id.progress_bar).getVisibility());
            assertEquals(View.GONE, tab(activity, i).findViewById(R.id.connection_error_container).getVisibility());
        }
    }

    @Test
    public void artistTabsAndAlbumShowConnectionErrorsAndRetryLoadsThem() throws Exception {
        final MainActivity activity = TestSupport.startApp();
        TestSupport.search(activity, "moon");
        View results = searchResults(activity);
        // Failing is turned on only after the results arrived, so just the artist screen's
        // requests fail.
        LocalServices.setFailing(true);
        grid(results, R.id.artists_grid).getChildAt(0).performClick();
        TestSupport.idle();
        TestSupport.waitUntil(() -> {
            for (int i = 0; i < 4; i++) {
                if (tab(activity, i).findViewById(R.id.connection_error_container).getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
        LocalServices.setFailing(false);
        for (int i = 0; i < 4; i++) {
            // Each tab has its own retry button, so all four are pressed.
            tab(activity, i).findViewById(R.id.connection_error_button).performClick();
        }
        TestSupport.waitUntil(() -> list(tab(activity, 0)).getAdapter().getItemCount() == 2
                && list(tab(activity, 1)).getAdapter().getItemCount() == 4
                && list(tab(activity, 2)).getAdapter().getItemCount() == 2
                && tab(activity, 3).findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        // After a successful retry the panel is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, tab(activity, 0).findViewById(R.id.connection_error_container).getVisibility());

        // Back to the results to try the album screen the same way.
        activity.onBackPressed();
        TestSupport.idle();
        results = searchResults(activity);
        LocalServices.setFailing(true);
        grid(results, R.id.albums_grid).getChildAt(0).performClick();
        TestSupport.idle();
        final View album = screen(activity);
        TestSupport.waitUntil(() -> album.findViewById(R.id.connection_error_container).getVisibility() == View.VISIBLE);
        LocalServices.setFailing(false);
        album.findViewById(R.id.connection_error_button).performClick();
        // Header plus three tracks.
        TestSupport.waitUntil(() -> list(album).getAdapter().getItemCount() == 4);
        assertEquals(View.VISIBLE, list(album).getVisibility());
    }

    /** Searches "moon", waits for the results and opens the first album, Tidal Moon. */
    private static MainActivity openFirstAlbum() throws Exception {
        MainActivity activity = TestSupport.startApp();
        TestSupport.search(activity, "moon");
        grid(searchResults(activity), R.id.albums_grid).getChildAt(0).performClick();
        TestSupport.idle();
        final RecyclerView tracks = list(screen(activity));
        // More than one item means tracks arrived beside the header.
        TestSupport.waitUntil(() -> tracks.getAdapter().getItemCount() > 1);
        return activity;
    }

    /** Searches the artist's name and opens the first artist found. */
    private static MainActivity openArtist(String name) throws Exception {
        MainActivity activity = TestSupport.startApp();
        TestSupport.search(activity, name);
        final View screen = screen(activity);
        TestSupport.waitUntil(() -> grid(screen, R.id.artists_grid).getChildCount() > 0);
        grid(screen, R.id.artists_grid).getChildAt(0).performClick();
        TestSupport.idle();
        return activity;
    }

    /** The search screen once all three sections have arrived. */
    private static View searchResults(MainActivity activity) throws Exception {
        final View screen = screen(activity);
        TestSupport.waitUntil(() -> grid(screen, R.id.artists_grid).getChildCount() == 4
                && grid(screen, R.id.albums_grid).getChildCount() == 4 && grid(screen, R.id.songs_grid).getChildCount() == 4);
        return screen;
    }

    private static View screen(MainActivity activity) {
        // The screen is whichever fragment currently fills frame_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    /** The page at this position of the screen's tabs. */
    private static View tab(MainActivity activity, int position) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        return page.getView();
    }

    private static ViewGroup grid(View screen, int id) {
        return (ViewGroup) screen.findViewById(id);
    }

    private static RecyclerView list(View screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerview);
    }

    /** Whether the image view shows a bitmap loaded from the service. */
    private static boolean loaded(View view, int id) {
        Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
        // A bitmap drawable whose bitmap is null counts as not loaded.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Toolbar toolbar(MainActivity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }
}
