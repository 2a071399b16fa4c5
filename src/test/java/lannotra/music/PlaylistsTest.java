/*
 * Tests creating, renaming, deleting, shuffling and filling playlists from the playlists grid, its
 * popup menus and the dialogs they open. Dialogs are answered with a name, or null when they ask
 * for none, plus a button. Popup items are picked by their label. Saving is checked by building a
 * second MainActivity, which loads the stored playlists, or by writing stored JSON before start.
 */
package lannotra.music;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private static RecyclerView grid(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerview);
    }

    @Test
    public void addTileCreatesANamedPlaylistButNotAnUnnamedOne() throws Exception {
        MainActivity activity = TestSupport.startApp();

        // With no playlists, the add tile is the only child, and a positive answer with an empty
        // name creates nothing.
        grid(activity).getChildAt(0).performClick();
        TestSupport.idle();
        TestSupport.answerDialog("", BUTTON_POSITIVE);
        assertEquals(0, activity.getPlaylists().size());

        grid(activity).getChildAt(0).performClick();
        TestSupport.idle();
        TestSupport.answerDialog("Road trip", BUTTON_POSITIVE);
        assertEquals("Road trip", activity.getPlaylists().get(0).getName());
        // The playlist list holds the new entry at once, but the grid tile shows its title only
        // after the main looper idles.
        TestSupport.idle();
        assertEquals("Road trip", ((TextView) grid(activity).getChildAt(0).findViewById(R.id.playlist_title)).getText().toString());
    }

    /**
     * The add tile is the grid's last child, after the playlist tiles.
     */
    private static void newPlaylist(MainActivity activity, String name) {
        RecyclerView grid = grid(activity);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        TestSupport.idle();
        TestSupport.answerDialog(name, BUTTON_POSITIVE);
    }

    /**
     * Opens a tile's overflow menu, idles so the popup is shown, then picks the item whose label
     * is the given string.
     */
    private static void playlistMenu(MainActivity activity, int position, int item) {
        grid(activity).getChildAt(position).findViewById(R.id.playlist_menu).performClick();
        TestSupport.idle();
        TestSupport.clickPopupItem(activity.getString(item));
    }

    @Test
    public void renameIgnoresAnEmptyNameDeleteAsksFirstAndBothAreKeptForTheNextStart() throws Exception {
        MainActivity activity = TestSupport.startApp();
        newPlaylist(activity, "Mix");
        newPlaylist(activity, "Other");

        playlistMenu(activity, 0, R.string.playlist_menu_rename);
        TestSupport.answerDialog("", BUTTON_POSITIVE);
        assertEquals("Mix", activity.getPlaylists().get(0).getName());
        playlistMenu(activity, 0, R.string.playlist_menu_rename);
        TestSupport.answerDialog("Chill", BUTTON_POSITIVE);
        assertEquals("Chill", ((TextView) grid(activity).getChildAt(0).findViewById(R.id.playlist_title)).getText().toString());

        // Delete asks first, and the negative button keeps both playlists.
        playlistMenu(activity, 1, R.string.playlist_menu_delete);
        TestSupport.answerDialog(null, BUTTON_NEGATIVE);
        assertEquals(2, activity.getPlaylists().size());
        playlistMenu(activity, 1, R.string.playlist_menu_delete);
        TestSupport.answerDialog(null, BUTTON_POSITIVE);
        // The two items are the remaining playlist and the add tile.
        assertEquals(2, grid(activity).getAdapter().getItemCount());

        // A fresh activity reads what was stored, and only the renamed playlist comes back.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, restarted.getPlaylists().size());
        assertEquals("Chill", restarted.getPlaylists().get(0).getName());
    }

    @Test
    public void loadingDropsEveryEntryWithoutATrackList() throws Exception {
        // Stores three entries under the playlists key of the playlists preferences before the
        // activity starts. Both entries with null tracks are dropped, while an empty track list
        // still counts as a track list.
        RuntimeEnvironment.getApplication().getSharedPreferences("playlists", 0).edit()
                .putString("playlists", "[{\"name\":\"Broken\",\"tracks\":null},{\"name\":\"Broken too\",\"tracks\":null},{\"name\":\"Kept\",\"tracks\":[]}]")
                .commit();

        MainActivity activity = TestSupport.startApp();

        assertEquals(1, activity.getPlaylists().size());
        assertEquals("Kept", activity.getPlaylists().get(0).getName());
    }

    @Test
    public void shufflePlaysEveryTrackAndTheSavedOrderStays() throws Exception {
        MainActivity activity = TestSupport.startWithPlaylist("Queen|Bohemian Rhapsody", "Coldplay|Yellow", "Adele|Hello");
        playlistMenu(activity, 0, R.string.playlist_menu_shuffle);
        // The shuffled queue fills in later, so the test waits until it holds three titles; their
        // order is random, so only membership is checked.
        TestSupport.waitUntil(() -> TestSupport.queue(activity).split(",").length == 3);
        for (String title : new String[] {"Bohemian Rhapsody", "Yellow", "Hello"}) {
            assertTrue(TestSupport.queue(activity).contains(title));
        }
        // Shuffling reorders only the queue; the playlist keeps its stored order.
        assertEquals("Bohemian Rhapsody", activity.getPlaylists().get(0).getTrack(0).getName());
        assertEquals("Yellow", activity.getPlaylists().get(0).getTrack(1).getName());
        assertEquals("Hello", activity.getPlaylists().get(0).getTrack(2).getName());
    }

    /**
     * Expands the panel so the queue list is shown, then returns the menu button of its first row,
     * which holds the playing Yellow.
     */
    private static View queueRowMenu(MainActivity activity) {
        TestSupport.panel(activity).setPanelState(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED);
        TestSupport.settle(activity);
        return ((RecyclerView) activity.findViewById(R.id.songs_queue)).getChildAt(0).findViewById(R.id.song_menu);
    }

    @Test
    public void aSongGoesIntoAChosenOrANewPlaylistIsListedThereAndCanBeRemoved() throws Exception {
        MainActivity activity = TestSupport.startWithPlaylist("Queen|Bohemian Rhapsody", "Coldplay|Yellow");
        newPlaylist(activity, "Empty");
        TestSupport.openPlaylist(activity);
        TestSupport.row(activity, 1).performClick();
        TestSupport.waitForVideo(activity, "cp4Yw8YeLl0a");

        TestSupport.menu(queueRowMenu(activity), R.string.playlist_add_to);
        // The add-to list has one position per playlist, so position 1 is Empty; the positive
        // button confirms the choice.
        TestSupport.latestDialog().getListView().performItemClick(null, 1, 1);
        TestSupport.answerDialog(null, BUTTON_POSITIVE);
        assertEquals("Yellow", activity.getPlaylists().get(1).getTrack(0).getName());

        TestSupport.menu(queueRowMenu(activity), R.string.playlist_add_to);
        // Position 2, one past the last playlist, leads to a name prompt and a new playlist that
        // holds the song.
        TestSupport.latestDialog().getListView().performItemClick(null, 2, 2);
        TestSupport.answerDialog(null, BUTTON_POSITIVE);
        TestSupport.answerDialog("Yellow only", BUTTON_POSITIVE);
        assertEquals("Yellow only", activity.getPlaylists().get(2).getName());
        assertEquals("Yellow", activity.getPlaylists().get(2).getTrack(0).getName());

        // The open playlist's songs use the same list id as the grid, so deleting its first row
        // leaves only Yellow there.
        TestSupport.menu(TestSupport.row(activity, 0).findViewById(R.id.song_menu), R.string.playlist_song_menu_delete);
        assertEquals(1, grid(activity).getAdapter().getItemCount());
        assertEquals("Yellow", ((TextView) TestSupport.row(activity, 0).findViewById(R.id.track_title)).getText().toString());

        // After the restart, the first playlist keeps its one track and the new playlist keeps its
        // song.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, restarted.getPlaylists().get(0).getTrackCount());
        assertEquals("Yellow", restarted.getPlaylists().get(2).getTrack(0).getName());
    }
}
