/*
 * Helpers the Robolectric tests share for launching MainActivity, seeding a saved playlist,
 * driving the toolbar search, popup menus, dialogs and the sliding panel, and reading the player
 * queue back as text. Robolectric runs the main looper only when told, so every action here ends
 * with idle() or a wait. waitUntil and finishBackgroundTasks also let AsyncTask work on real
 * background threads answer. The view helpers look views up by id in a started activity, so the
 * app must be launched first.
 */
package lannotra.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.youtube.player.StandInPlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import webservices.LocalServices;

/**
 * Starts MainActivity as the launcher would, with the replacement web services running.
 */
final class TestSupport {

    private TestSupport() {
    }

    static MainActivity startApp() throws Exception {
        LocalServices.start();
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Saves a playlist "Mix" of these "artist|title" tracks as the app saves it, then starts. */
    static MainActivity startWithPlaylist(String... tracks) throws Exception {
        StringBuilder json = new StringBuilder();
        for (String track : tracks) {
            // Artist before the bar, title after: "A|Song" gives {"name":"Song","artist":"A",...};
            // a track without a bar throws at parts[1].
            String[] parts = track.split("\\|");
            // A comma goes before every object but the first.
            json.append(json.length() == 0 ? "" : ",").append("{\"name\":\"").append(parts[1])
                    .append("\",\"artist\":\"").append(parts[0]).append("\",\"duration\":200,\"imageUrls\":{}}");
        }
        // commit() writes synchronously, so the playlist is stored before startApp() creates the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("playlists", 0).edit()
                .putString("playlists", "[{\"name\":\"Mix\",\"tracks\":[" + json + "]}]").commit();
        return startApp();
    }

    /** Row i of the list on screen: the home grid's tiles or a playlist's songs. */
    static View row(MainActivity activity, int i) {
        // getChildAt counts only attached rows, so i must be among those laid out on screen.
        return ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildAt(i);
    }

    /** Opens the first playlist of the home grid. */
    static void openPlaylist(MainActivity activity) {
        row(activity, 0).findViewById(R.id.artist_cover_grid).performClick();
        idle();
    }

    /** Opens the menu behind the button and picks the item with this title. */
    static void menu(View button, int title) {
        button.performClick();
        idle();
        clickPopupItem(button.getContext().getString(title));
    }

    static SlidingUpPanelLayout panel(MainActivity activity) {
        return (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
    }

    /**
     * Runs the panel's slide to its end. Robolectric draws no frames, so the panel's
     * computeScroll, which moves it while drawing, is called here as the clock goes on.
     */
    static void settle(MainActivity activity) {
        // Fifty steps of 20 ms give the slide one simulated second to finish.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            panel(activity).computeScroll();
        }
    }

    /** Waits until the player loads this video, then lets the panel settle. */
    static StandInPlayer waitForVideo(MainActivity activity, String videoId) throws InterruptedException {
        waitUntil(() -> videoId.equals(YouTubePlayerFragment.currentPlayerForTests().getLoadedVideoId()));
        settle(activity);
        return YouTubePlayerFragment.currentPlayerForTests();
    }

    /** The player's queue as its rows show it: titles in order, the highlighted one starred. */
    static String queue(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.songs_queue);
        PlayerQueueAdapter adapter = (PlayerQueueAdapter) list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a new holder rather than read from attached rows, so
            // items off screen are listed too.
            PlayerQueueAdapter.PlayerQueueViewHolder row = adapter.inflateViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            // A non-null background marks the highlighted row: three rows with the second
            // highlighted read A,B*,C.
            rows.append(i == 0 ? "" : ",").append(row.trackTitle.getText()).append(row.itemView.getBackground() == null ? "" : "*");
        }
        return rows.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as background answers arrive. The clock goes
     * on with the real wait, so work that background loopers delay (Picasso's batches) runs too.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Deadline of ten seconds on the real clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that becomes true at the deadline still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives background threads time to answer between looper passes.
            Thread.sleep(10);
        }
    }

    /** Waits until the background tasks started so far (run one after another) have answered. */
    static void finishBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submit order, so this countdown runs only
        // after every earlier task's background work.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
        // Then delivers the results those tasks posted back to the main looper.
        idle();
    }

    /** Submits a query in the toolbar's search field, as typing it and pressing enter would. */
    static void search(MainActivity activity, String query) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        idle();
    }

    /** Taps the item with this title in the popup menu shown last. */
    static void clickPopupItem(String title) {
        // The latest popup Robolectric recorded shows the menu as a ListView whose items are
        // MenuItems.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // A null view is passed; the click goes by position and id only.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the text into the dialog's field, when it has one, and presses a button. */
    static void answerDialog(String text, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            // Fills the first EditText found in the window; a dialog without one gives null here,
            // and setText throws.
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth first: the view itself before its children, children in order, and the first match
        // wins; null when no view matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the loop condition makes a plain View skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
