/*
 * Checks the intent the Share menu item hands to the system chooser. Normally this is the store
 * link. With LocalServices failing, it is a FileProvider URI for a copy of the installed APK kept
 * in the external files dir, and that copy is made again when it is older than the installed file.
 */
package lannotra.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import webservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Presses Share and returns the intent the chooser offers. */
    private static Intent share(MainActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent[] chooser = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each share() sees only its own
        // chooser; the array lets the lambda keep it.
        TestSupport.waitUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesTheStoreLinkWhenListedElseTheInstalledApk() throws Exception {
        MainActivity activity = TestSupport.startApp();
        Intent link = share(activity);
        assertEquals("https://play.google.com/store/apps/details?id=lannotra.music", link.getStringExtra(Intent.EXTRA_TEXT));

        // On a device the app's external files dir lies inside external storage; Robolectric keeps
        // them apart, so the provider's external-path is pointed at it.
        ShadowEnvironment.setExternalStorageDirectory(activity.getExternalFilesDir(null).toPath());
        LocalServices.setFailing(true);
        Intent apk = share(activity);
        assertEquals("application/zip", apk.getType());
        Uri uri = apk.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lannotra.music.fileprovider/external/LannoTra.apk", uri.toString());
        Path installed = Paths.get(activity.getApplicationInfo().publicSourceDir);
        Path copy = activity.getExternalFilesDir(null).toPath().resolve("LannoTra.apk");
        // publicSourceDir is the installed package file; the copy must match it byte for byte.
        assertArrayEquals(Files.readAllBytes(installed), Files.readAllBytes(copy));

        // A copy of an older version, made before the app was updated, is made again.
        Files.write(copy, new byte[] {1});
        // A one-byte copy dated a minute (60000 ms) before the installed APK counts as stale and
        // must be rewritten.
        copy.toFile().setLastModified(installed.toFile().lastModified() - 60000);
        share(activity);
        assertArrayEquals(Files.readAllBytes(installed), Files.readAllBytes(copy));
    }
}
