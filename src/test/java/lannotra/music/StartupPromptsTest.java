/*
 * Launches MainActivity several times per test and checks, by message text, which startup dialogs
 * Robolectric recorded as shown and which store address each positive button opens. Each
 * TestSupport.startApp() is a new launch in the same Robolectric application, so launch counts
 * build up within a test, and time passes through ShadowSystemClock.advanceBy.
 */
package lannotra.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.android.publish.banner.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The prompts MainActivity may show on launch: YouTube missing, rate and update. AppRater is
 * instrumented so that its clock is Robolectric's, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "lannotra.music.AppRater")
public class StartupPromptsTest {

    /** The shown dialogs whose message is this string. */
    private static List<Dialog> shown(int message) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(android.R.id.message);
            // The message id is resolved to text each time, and getShownDialogs keeps every dialog
            // shown in the test, so counts include those from earlier launches.
            if (text != null && text.getText().toString().equals(RuntimeEnvironment.getApplication().getString(message))) {
                found.add(dialog);
            }
        }
        return found;
    }

    /** Presses the dialog's positive button and returns the address of the activity it opens. */
    private static String pressYes(MainActivity activity, Dialog dialog) {
        ((Button) dialog.findViewById(android.R.id.button1)).performClick();
        TestSupport.idle();
        // getNextStartedActivity removes and returns the intent the button started; its data
        // string is the store address.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void missingYouTubeAsksToInstallItFromTheStore() throws Exception {
        MainActivity activity = TestSupport.startApp();

        assertEquals(1, shown(R.string.youtube_missing).size());
        assertEquals("market://details?id=com.google.android.youtube", pressYes(activity, shown(R.string.youtube_missing).get(0)));
    }

    @Test
    public void noYouTubePromptWhenYouTubeIsInstalled() throws Exception {
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        // A package entry with YouTube's name is enough for the app to treat YouTube as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youTube);
        TestSupport.startApp();

        assertEquals(0, shown(R.string.youtube_missing).size());
    }

    @Test
    public void noRatePromptWithinADayOfTheFirstLaunch() throws Exception {
        for (int launch = 0; launch < 3; launch++) {
            TestSupport.startApp();
        }
        // Three launches are reached, but 23 hours keeps the fourth launch within a day of the
        // first.
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        TestSupport.startApp();

        assertEquals(0, shown(R.string.rate_dialog_message).size());
    }

    @Test
    public void ratePromptOnTheThirdLaunchADayAfterTheFirstUntilAccepted() throws Exception {
        TestSupport.startApp();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        TestSupport.startApp();
        // A day has passed, but this is only the second launch.
        assertEquals(0, shown(R.string.rate_dialog_message).size());

        MainActivity third = TestSupport.startApp();
        // Third launch, a day after the first: the prompt appears once.
        assertEquals(1, shown(R.string.rate_dialog_message).size());
        assertEquals("market://details?id=lannotra.music", pressYes(third, shown(R.string.rate_dialog_message).get(0)));

        MainActivity fourth = TestSupport.startApp();
        // Still one: the count includes the third launch's dialog, so the fourth launch showed
        // none after the prompt was accepted.
        assertEquals(1, shown(R.string.rate_dialog_message).size());

        // The Rate menu item opens the same store page at any time, accepted or not.
        shadowOf(fourth).clickMenuItem(R.id.rate);
        assertEquals("market://details?id=lannotra.music", shadowOf(fourth).getNextStartedActivity().getDataString());
    }

    @Test
    public void updatePromptOnlyWhenTheStoreHasANewerVersion() throws Exception {
        // The store lists 1.1; the manifest says 1.0.
        MainActivity activity = TestSupport.startApp();
        // The store check answers in the background, so the dialog is awaited rather than read at
        // once.
        TestSupport.waitUntil(() -> shown(R.string.update_dialog_message).size() == 1);
        assertEquals("market://details?id=lannotra.music", pressYes(activity, shown(R.string.update_dialog_message).get(0)));

        // Installed versions the store's 1.1 is not newer than: the same, and 1.10.
        for (String installed : new String[] {"1.1", "1.10"}) {
            // Edits the installed versionName that the next launch reads.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("lannotra.music").versionName = installed;
            MainActivity updated = TestSupport.startApp();
            // The network check runs after the store check (AsyncTasks run one at a time) and adds
            // the banners when it answers, so by then the store check has answered too.
            LinearLayout root = (LinearLayout) updated.findViewById(R.id.root_view);
            TestSupport.waitUntil(() -> root.getChildAt(root.getChildCount() - 1) instanceof Banner);
            // Still just the dialog from the first launch, so neither version raised a new one.
            assertEquals(1, shown(R.string.update_dialog_message).size());
        }
    }
}
