/*
 * Tests the expanded player panel and the queue behind it. Each test starts from a four-track
 * playlist and plays it through the playlist menu or by tapping a song. It then edits the queue
 * from playlist rows, from the queue list in the expanded panel, or by calling MusicPlayer
 * directly. The result is read back as titles with the playing one starred. Panel state changes
 * are followed by settle, so layout and visibility are read only after the change has finished.
 */
package lannotra.music;

import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.youtube.player.StandInPlayer;
import com.google.android.youtube.player.YouTubePlayer.PlayerStyle;

import de.umass.lastfm.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerPanelTest {

    private static MainActivity startWithPlaylist() throws Exception {
        return TestSupport.startWithPlaylist("Queen|Bohemian Rhapsody", "Coldplay|Yellow", "Adele|Hello",
                "Nirvana|Smells Like Teen Spirit");
    }

    /**
     * The playlist menu's play item queues every track in order and starts the first, giving
     * Bohemian Rhapsody*,Yellow,Hello,Smells Like Teen Spirit.
     */
    private static void playWholePlaylist(MainActivity activity) throws Exception {
        TestSupport.menu(TestSupport.row(activity, 0).findViewById(R.id.playlist_menu), R.string.playlist_menu_play);
        TestSupport.waitForVideo(activity, "qn7Rh3LmX0a");
    }

    /**
     * Index i picks a child view of the queue list, which matches queue position i while the
     * list's first rows are the ones laid out.
     */
    private static View queueRow(MainActivity activity, int i) {
        return ((RecyclerView) activity.findViewById(R.id.songs_queue)).getChildAt(i);
    }

    private static void expand(MainActivity activity) {
        TestSupport.panel(activity).setPanelState(EXPANDED);
        TestSupport.settle(activity);
    }

    @Test
    public void queueActionsKeepTheQueueListAndItsHighlightedRowInStep() throws Exception {
        MainActivity activity = startWithPlaylist();
        playWholePlaylist(activity);
        assertEquals("Bohemian Rhapsody*,Yellow,Hello,Smells Like Teen Spirit", TestSupport.queue(activity));

        TestSupport.openPlaylist(activity);
        // Tapping Hello makes it the whole queue. The long click then appends Bohemian Rhapsody,
        // Play next puts Yellow right after Hello, and Add to queue appends Smells Like Teen
        // Spirit.
        TestSupport.row(activity, 2).performClick();
        TestSupport.waitForVideo(activity, "ad3Hl1HeLo0a");
        TestSupport.row(activity, 0).performLongClick();
        TestSupport.menu(TestSupport.row(activity, 1).findViewById(R.id.song_menu), R.string.song_menu_play_next);
        TestSupport.menu(TestSupport.row(activity, 3).findViewById(R.id.song_menu), R.string.song_menu_add_to_queue);
        assertEquals("Hello*,Yellow,Bohemian Rhapsody,Smells Like Teen Spirit", TestSupport.queue(activity));

        expand(activity);
        // Row 2 of the queue list is Bohemian Rhapsody. Play next moves it to row 1, so row 2 then
        // holds Yellow, which the next call removes.
        TestSupport.menu(queueRow(activity, 2).findViewById(R.id.song_menu), R.string.song_menu_play_next);
        TestSupport.settle(activity);
        TestSupport.menu(queueRow(activity, 2).findViewById(R.id.song_menu), R.string.player_song_menu_remove_from_queue);
        assertEquals("Hello*,Bohemian Rhapsody,Smells Like Teen Spirit", TestSupport.queue(activity));

        TestSupport.settle(activity);
        // Tapping a queue row plays it and moves the highlight, so only the playing row has a
        // background.
        queueRow(activity, 1).performClick();
        TestSupport.waitForVideo(activity, "qn7Rh3LmX0a");
        assertEquals("Hello,Bohemian Rhapsody*,Smells Like Teen Spirit", TestSupport.queue(activity));
        assertNull(queueRow(activity, 0).getBackground());
        assertNotNull(queueRow(activity, 1).getBackground());
    }

    @Test
    public void expandingWidensTheVideoAndBackLeavesFullscreenThenCollapsesThePanel() throws Exception {
        MainActivity activity = startWithPlaylist();
        TestSupport.openPlaylist(activity);
        TestSupport.row(activity, 0).performClick();
        StandInPlayer player = TestSupport.waitForVideo(activity, "qn7Rh3LmX0a");
        View video = activity.findViewById(R.id.youtube_fragment);
        View queue = activity.findViewById(R.id.songs_queue);
        int collapsedWidth = video.getLayoutParams().width;
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Expanded, the video is as wide as the shorter screen side and 16:9 in shape; for a
        // 320-pixel side the height is 320 * 9 / 16 = 180.
        int expandedWidth = Math.min(screen.widthPixels, screen.heightPixels);
        assertEquals(View.GONE, queue.getVisibility());

        expand(activity);
        assertEquals(expandedWidth, video.getLayoutParams().width);
        assertEquals(expandedWidth * 9 / 16, video.getLayoutParams().height);
        assertEquals(expandedWidth, activity.findViewById(R.id.youtube_view_container).getLayoutParams().width);
        assertEquals(View.VISIBLE, queue.getVisibility());
        assertEquals(PlayerStyle.DEFAULT, player.getPlayerStyle());

        // The first Back only leaves fullscreen and keeps the panel expanded. The second collapses
        // it and restores the collapsed width, the hidden queue and the chromeless style.
        player.setFullscreen(true);
        TestSupport.idle();
        activity.onBackPressed();
        assertFalse(player.isFullscreen());
        assertEquals(EXPANDED, TestSupport.panel(activity).getPanelState());

        activity.onBackPressed();
        TestSupport.settle(activity);
        assertEquals(COLLAPSED, TestSupport.panel(activity).getPanelState());
        assertEquals(collapsedWidth, video.getLayoutParams().width);
        assertEquals(View.GONE, queue.getVisibility());
        assertEquals(PlayerStyle.CHROMELESS, player.getPlayerStyle());
    }

    @Test
    public void queueRules() throws Exception {
        MainActivity activity = startWithPlaylist();
        playWholePlaylist(activity);
        MusicPlayer player = activity.getPlayerManager();
        // Tracks are indexed in playlist order: 0 Bohemian Rhapsody, 1 Yellow, 2 Hello, 3 Smells
        // Like Teen Spirit.
        List<Track> tracks = activity.getPlaylists().get(0).getTracks();
        player.selectTrack(tracks.get(2));
        TestSupport.waitForVideo(activity, "ad3Hl1HeLo0a");
        // tapping the playing row does not load it again
        player.selectTrack(tracks.get(2));
        // The loading indicator stays hidden, which shows no second load was started.
        assertEquals(View.GONE, activity.findViewById(R.id.video_loading_progress).getVisibility());

        // moving a track from before the playing one keeps the playing one highlighted
        player.addNext(tracks.get(0));
        // the playing track is neither moved nor removed, a queued track is not queued twice and
        // an empty list does not replace the queue
        player.addNext(tracks.get(2));
        player.removeFromQueue(tracks.get(2));
        player.addToQueue(tracks.get(3));
        player.setQueue(new ArrayList<Track>());
        // Traced: playing the whole list gives Bohemian Rhapsody*,Yellow,Hello,Smells Like Teen
        // Spirit, and selecting Hello moves the star to it. addNext then moves Bohemian Rhapsody
        // behind Hello, giving Yellow,Hello*,Bohemian Rhapsody,Smells Like Teen Spirit, and the
        // four calls after it leave that order unchanged.
        assertEquals("Yellow,Hello*,Bohemian Rhapsody,Smells Like Teen Spirit", TestSupport.queue(activity));
        player.removeFromQueue(tracks.get(1));
        // Removing Yellow, which sits before the playing track, keeps Hello highlighted as the new
        // first row.
        assertEquals("Hello*,Bohemian Rhapsody,Smells Like Teen Spirit", TestSupport.queue(activity));

        // a track played next while the panel is hidden plays at once
        activity.findViewById(R.id.close_button).performClick();
        TestSupport.settle(activity);
        player.addNext(tracks.get(1));
        TestSupport.waitForVideo(activity, "cp4Yw8YeLl0a");
        // Hello stays in the queue, ahead of the newly playing Yellow.
        assertEquals("Hello,Yellow*,Bohemian Rhapsody,Smells Like Teen Spirit", TestSupport.queue(activity));
    }
}
