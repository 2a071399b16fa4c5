/*
 * Checks in the background whether the store lists a newer version than the installed one and, if
 * so, asks whether to open the store. checkForUpdate downloads the store page with download, takes
 * the first version number that VERSION finds, compares it with the installed versionName through
 * isNewer and, back on the main thread, shows a dialog whose positive button opens the store app.
 * Any network, package lookup or number error counts as no update.
 */
package lannotra.music;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's newest version from its store page and offers to open the store when it is newer
 * than the installed one. The system property "store.url" points the check at another server.
 */
public class UpgradeChecker {

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Captures the digits and dots after the softwareVersion attribute, allowing whitespace in
     * between; only the first match is used.
     */
    private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\">\\s*([0-9.]+)");

    public static String storePageUrl(String packageName) {
        // The property is read on every call, so setting it before checkForUpdate redirects the
        // next check.
        return System.getProperty("store.url", STORE_URL) + packageName;
    }

    static String download(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Either wait gives up after five seconds with an IOException, which checkForUpdate treats
        // as no update.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // read returns -1 at the end of the stream; the loop stops on any count that is not
        // positive.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        // The whole body is decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    /**
     * Compares dotted versions part by part, so "1.10" is newer than "1.9".
     */
    static boolean isNewer(String storeVersion, String installedVersion) {
        // split takes a regex, so the dot is escaped.
        String[] store = storeVersion.split("\\.");
        String[] installed = installedVersion.split("\\.");
        // Runs to the longer length and counts missing parts as 0, so "1.2" against "1.2.0" is
        // equal and gives false, while "1.2.1" against "1.2" stops at the third part with 1 > 0
        // and gives true.
        for (int i = 0; i < Math.max(store.length, installed.length); i++) {
            // A part that is not a plain number throws NumberFormatException, which checkForUpdate
            // catches.
            int s = i < store.length ? Integer.parseInt(store[i]) : 0;
            int n = i < installed.length ? Integer.parseInt(installed[i]) : 0;
            if (s != n) {
                return s > n;
            }
        }
        return false;
    }

    public static void checkForUpdate(final Activity activity) {
        final String packageName = activity.getPackageName();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Matcher matcher = VERSION.matcher(download(storePageUrl(packageName)));
                    String installed = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
                    // find comes first, so a page without a version gives false without any
                    // comparison.
                    return matcher.find() && isNewer(matcher.group(1), installed);
                } catch (IOException | PackageManager.NameNotFoundException | NumberFormatException ex) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean newer) {
                // The check can end after the user has left; a finishing activity gets no dialog.
                if (newer && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.update_dialog_title)
                            .setMessage(R.string.update_dialog_message)
                            .setPositiveButton(R.string.update_dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the store app's page for this package, not the web
                                    // page that was checked.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                }
                            })
                            .setNegativeButton(R.string.update_dialog_no, null)
                            .show();
                }
            }
        }.execute();
    }
}
