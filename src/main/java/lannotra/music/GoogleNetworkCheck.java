/*
 * Runs one JSON lookup on a background AsyncTask and checks whether the org, isp or as fields
 * mention "Google". The answer is stored in a static flag and then handed to the callback on the
 * main thread. isGoogleNetwork returns that latest stored answer to any caller.
 */
package lannotra.music;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Asks an IP lookup service which network this device is on, and whether Google runs it. The
 * system property "network.check.url" points the lookup at another server.
 */
public class GoogleNetworkCheck {

    private static final String LOOKUP_URL = "http://ip-api.com/json";

    /**
     * Written only in onPostExecute, on the main thread, and shared by every caller in the
     * process.
     */
    private static boolean googleNetwork;

    public interface GoogleCheckCallback {
        void onResult(Boolean googleResult);
    }

    /**
     * The last answer; false until a lookup has said otherwise.
     */
    public static boolean isGoogleNetwork() {
        return googleNetwork;
    }

    /**
     * A failed lookup counts as not Google's network.
     */
    public static void checkGoogleNetwork(Context context, final GoogleCheckCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    JSONObject network = new JSONObject(UpgradeChecker.download(System.getProperty("network.check.url", LOOKUP_URL)));
                    // The three fields are joined with spaces and searched case-sensitively, and a
                    // missing key adds nothing to the joined text.
                    return (network.optString("org") + " " + network.optString("isp") + " " + network.optString("as")).contains("Google");
                } catch (IOException | JSONException ex) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                googleNetwork = result;
                // The flag is updated before the callback runs, so the callback sees the new value
                // through isGoogleNetwork too.
                callback.onResult(result);
            }
        }.execute();
    }
}
