/*
 * Shares a way to get this app: a background task probes the app's store page, and back on the
 * main thread either a text link or a copy of the installed APK is offered through the system
 * share chooser. The probe's boolean result is the only value passed from doInBackground to
 * onPostExecute, which hands it to shareLink. The APK path copies the package's installed APK file
 * into the app's external files directory and shares it as a content URI from a FileProvider. An
 * earlier copy is reused unless the installed APK is newer.
 */
package lannotra.music;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AppShare {

    /**
     * Shares the store link if the app is listed there, otherwise shares the installed APK.
     */
    public static void shareApp(final Context context) {
        // Read once on the calling thread and captured by the task, so the background probe and
        // the share step use the same package name.
        final String packageName = context.getPackageName();

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                URLConnection connection = null;
                try {
                    connection = new URL(UpgradeChecker.storePageUrl(packageName)).openConnection();
                    // Both timeouts are one second; a timeout throws an IOException, so a store
                    // page that does not answer within a second counts as not listed and the APK
                    // is shared.
                    connection.setConnectTimeout(1000);
                    connection.setReadTimeout(1000);
                    connection.connect();
                    // A non-HTTP connection yields -1, so only an HTTP 200 from the store page
                    // counts as listed; any other status, such as 404, leads to sharing the APK.
                    int responseCode = (connection instanceof HttpURLConnection) ? ((HttpURLConnection) connection).getResponseCode() : -1;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }

                // Reached only when opening or reading the connection threw, which is treated the
                // same as not listed.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean listed) {
                // onPostExecute runs on the main thread, where startActivity and the chooser can
                // be called.
                shareLink(listed);
            }

            protected void shareLink(Boolean available) {
                if (available) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String shareLink = "https://play.google.com/store/apps/details?id=" + packageName;
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download LannoTra app");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                    context.startActivity(Intent.createChooser(shareIntent, "Share via"));
                }
                else {
                    PackageManager pm = context.getPackageManager();

                    try {
                        // publicSourceDir gives the path of the installed APK file that is copied
                        // below.
                        ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        String sourceDir = ai.publicSourceDir;
                        File fileToShare = new File(sourceDir);
                        File shareFile = new File(context.getExternalFilesDir(null), "LannoTra.apk");

                        // The copy is made when none exists yet or the installed APK is newer; a
                        // failed copy is deleted and nothing is shared.
                        if (!shareFile.exists() || shareFile.lastModified() < fileToShare.lastModified()) {
                            try {
                                copyFile(fileToShare, shareFile);
                            }
                            catch (IOException e) {
                                // Deleting matters because a partial copy would carry a newer
                                // modification time than the APK and pass the freshness check
                                // above on the next share.
                                shareFile.delete();
                                return;
                            }
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // An APK is a zip archive, so it is sent with the zip MIME type.
                        shareIntent.setType("application/zip");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download LannoTra app");
                        // getUriForFile throws unless this authority matches a FileProvider
                        // declared for the app whose configured paths cover the external files
                        // directory.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                                "com.lannotra.music.fileprovider", shareFile));
                        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
                    }
                    catch (PackageManager.NameNotFoundException e) {

                    }
                }
            }
        }.execute();
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of file; both files are closed either way.
     */
    private static void copyFile(File from, File to) throws IOException {
        // try-with-resources closes both streams even when read or write throws; the exception
        // then reaches shareLink, which deletes the partial copy.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
        }
    }
}
