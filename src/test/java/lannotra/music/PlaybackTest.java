/*
 * Exercises song playback in the sliding player panel against a player whose loaded video, play
 * state, errors and end of video the tests control. Each test builds a playlist from artist and
 * title strings and starts a song by tapping it or through the playlist menu. It then waits for a
 * given video id to load before pressing the panel's buttons. The queue is read back as
 * comma-separated titles with the playing one starred. For each track the tests expect the id
 * ending in a first and the one ending in b next.
 */
package lannotra.music;

import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.HIDDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.youtube.player.StandInPlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.PlayerStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import webservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Artist and title are joined by a bar, and the queue shows only the title part.
     */
    private static final String QUEEN = "Queen|Bohemian Rhapsody";
    private static final String COLDPLAY = "Coldplay|Yellow";
    private static final String ADELE = "Adele|Hello";

    /**
     * Does not wait for the video, so callers can still check the loading indicator before calling
     * waitForVideo.
     */
    private static MainActivity playFirstSong(String... tracks) throws Exception {
        MainActivity activity = TestSupport.startWithPlaylist(tracks);
        TestSupport.openPlaylist(activity);
        TestSupport.row(activity, 0).performClick();
        return activity;
    }

    /**
     * Idles the main looper after the click so the work the button posts has run before the caller
     * asserts.
     */
    private static void click(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void tappingASongLoadsTheFirstVideoFoundForItInTheCollapsedPanel() throws Exception {
        MainActivity activity = playFirstSong(COLDPLAY, QUEEN);
        View loading = activity.findViewById(R.id.video_loading_progress);
        assertEquals(View.VISIBLE, loading.getVisibility());

        StandInPlayer player = TestSupport.waitForVideo(activity, "cp4Yw8YeLl0a");
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(COLLAPSED, TestSupport.panel(activity).getPanelState());
        assertEquals(PlayerStyle.CHROMELESS, player.getPlayerStyle());
        // The seek bar counts whole seconds, so its maximum is the video length in milliseconds
        // divided by 1000.
        assertEquals(StandInPlayer.VIDEO_DURATION_MILLIS / 1000, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        // Tapping one song queues only that song, even though the playlist also holds Bohemian
        // Rhapsody.
        assertEquals("Yellow*", TestSupport.queue(activity));
    }

    @Test
    public void playPauseTogglesThePlayerAndTheSeekBarFollowsItWhilePlaying() throws Exception {
        MainActivity activity = playFirstSong(QUEEN);
        StandInPlayer player = TestSupport.waitForVideo(activity, "qn7Rh3LmX0a");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();

        // The listener is called directly, so the drag does not move the bar itself. Progress 100
        // seeks the player to 100 s, that is 100000 ms, and the bar shows 100 only after idling
        // lets the activity copy the player time back.
        drag.onProgressChanged(seekBar, 100, true);
        assertEquals(100000, player.getCurrentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(100, seekBar.getProgress());

        click(activity, R.id.play_button);
        assertFalse(player.isPlaying());
        // While paused the bar stays at 100, even though this drag moves the player to 50 s; the
        // 50 shows only once playing resumes.
        drag.onProgressChanged(seekBar, 50, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(100, seekBar.getProgress());

        click(activity, R.id.play_button);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(50, seekBar.getProgress());
    }

    @Test
    public void nextAndPreviousStepThroughTheQueueAndStopAtItsEnds() throws Exception {
        MainActivity activity = TestSupport.startWithPlaylist(QUEEN, COLDPLAY, ADELE);
        TestSupport.menu(TestSupport.row(activity, 0).findViewById(R.id.playlist_menu), R.string.playlist_menu_play);
        TestSupport.waitForVideo(activity, "qn7Rh3LmX0a");

        // Backward on the first track stays on it and loads no other video.
        click(activity, R.id.backward_button);
        assertEquals("Bohemian Rhapsody*,Yellow,Hello", TestSupport.queue(activity));
        click(activity, R.id.forward_button);
        TestSupport.waitForVideo(activity, "cp4Yw8YeLl0a");
        click(activity, R.id.forward_button);
        TestSupport.waitForVideo(activity, "ad3Hl1HeLo0a");
        // Forward on the last track leaves the queue as it is.
        click(activity, R.id.forward_button);
        assertEquals("Bohemian Rhapsody,Yellow,Hello*", TestSupport.queue(activity));

        click(activity, R.id.backward_button);
        TestSupport.waitForVideo(activity, "cp4Yw8YeLl0a");
        assertEquals("Bohemian Rhapsody,Yellow*,Hello", TestSupport.queue(activity));
    }

    @Test
    public void changeVideoLoadsTheNextVideoFoundForTheSameTrack() throws Exception {
        MainActivity activity = playFirstSong(COLDPLAY);
        TestSupport.waitForVideo(activity, "cp4Yw8YeLl0a");

        // Other video takes the next result for the same track and leaves the queue untouched.
        click(activity, R.id.change_button);
        TestSupport.waitForVideo(activity, "cp4Yw8YeLl0b");
        assertEquals("Yellow*", TestSupport.queue(activity));
    }

    @Test
    public void aVideoThatCannotPlayGivesWayToTheNextOneFound() throws Exception {
        MainActivity activity = playFirstSong(QUEEN);
        // NOT_PLAYABLE makes the panel load the next video found, and the loading indicator is
        // hidden again once that video is in.
        TestSupport.waitForVideo(activity, "qn7Rh3LmX0a").fail(ErrorReason.NOT_PLAYABLE);

        TestSupport.waitForVideo(activity, "qn7Rh3LmX0b");
        assertEquals(View.GONE, activity.findViewById(R.id.video_loading_progress).getVisibility());
    }

    @Test
    public void theEndOfAVideoPlaysTheNextTrackAndTheEndOfTheQueueHidesThePanel() throws Exception {
        MainActivity activity = playFirstSong(QUEEN, COLDPLAY, ADELE);
        StandInPlayer player = TestSupport.waitForVideo(activity, "qn7Rh3LmX0a");
        // A long click on a playlist row queues that track behind the playing one; without it
        // Bohemian Rhapsody would be the only queued track.
        TestSupport.row(activity, 1).performLongClick();
        player.finishVideo();

        TestSupport.waitForVideo(activity, "cp4Yw8YeLl0a");
        assertEquals("Bohemian Rhapsody,Yellow*", TestSupport.queue(activity));
        player.finishVideo();
        // Ending the last queued video hides the panel; settle lets the panel's change of state
        // finish before it is read.
        TestSupport.settle(activity);
        assertEquals(HIDDEN, TestSupport.panel(activity).getPanelState());
    }

    @Test
    public void closeReleasesThePlayerAndASongQueuedThenPlaysInANewOne() throws Exception {
        MainActivity activity = playFirstSong(QUEEN, COLDPLAY, ADELE);
        StandInPlayer closed = TestSupport.waitForVideo(activity, "qn7Rh3LmX0a");
        // Queues Yellow, which stays in the queue after Close, as the later queue shows.
        TestSupport.row(activity, 1).performLongClick();

        click(activity, R.id.close_button);
        TestSupport.settle(activity);
        assertTrue(closed.isReleased());
        assertEquals(HIDDEN, TestSupport.panel(activity).getPanelState());

        // With the panel hidden, queueing Hello plays it at once in a new player, behind the two
        // tracks queued before.
        TestSupport.row(activity, 2).performLongClick();
        StandInPlayer player = TestSupport.waitForVideo(activity, "ad3Hl1HeLo0a");
        assertNotSame(closed, player);
        assertTrue(player.isPlaying());
        assertEquals(COLLAPSED, TestSupport.panel(activity).getPanelState());
        assertEquals("Bohemian Rhapsody,Yellow,Hello*", TestSupport.queue(activity));

        // Closed again, a song whose video search fails shows the panel with the released player;
        // Other video and Close don't reach it.
        click(activity, R.id.close_button);
        // From here on the video search fails; finishBackgroundTasks lets that failed search end
        // before Other video and Close are pressed.
        LocalServices.setFailing(true);
        TestSupport.row(activity, 0).performClick();
        TestSupport.finishBackgroundTasks();
        click(activity, R.id.change_button);
        click(activity, R.id.close_button);
        TestSupport.settle(activity);
        assertEquals(HIDDEN, TestSupport.panel(activity).getPanelState());
    }

    @Test
    public void onlyUnplayableVideosAreSkippedAndTheLastOneFoundIsKept() throws Exception {
        MainActivity activity = playFirstSong(ADELE);
        StandInPlayer player = TestSupport.waitForVideo(activity, "ad3Hl1HeLo0a");

        // A network error is not a reason to skip, so the same id stays loaded.
        player.fail(ErrorReason.NETWORK_ERROR);
        TestSupport.idle();
        assertEquals("ad3Hl1HeLo0a", player.getLoadedVideoId());
        // Declining restricted content skips to the second id.
        player.fail(ErrorReason.USER_DECLINED_RESTRICTED_CONTENT);
        TestSupport.idle();
        assertEquals("ad3Hl1HeLo0b", player.getLoadedVideoId());

        // With no further video found, an unplayable error and then Other video keep the last id
        // loaded and leave the player stopped.
        player.fail(ErrorReason.NOT_PLAYABLE);
        TestSupport.idle();
        click(activity, R.id.change_button);
        assertEquals("ad3Hl1HeLo0b", player.getLoadedVideoId());
        assertFalse(player.isPlaying());
    }
}
