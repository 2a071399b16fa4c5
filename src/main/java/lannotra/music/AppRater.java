/*
 * Counts launches in the "apprater" preferences. Once at least three launches have occurred and a
 * day has passed since the first, it asks the user to rate the app. Choosing yes opens the store
 * page and sets "rated", which stops all later counting and prompting.
 */
package lannotra.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

    public static void maybeShowRatePrompt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("rated", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("launch_count", 0);
        launch_count++;
        editor.putLong("launch_count", launch_count);

        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

        // A value of 0 means no first launch has been recorded yet, so the first call stores the
        // current time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Prompt after at least three launches and one day since the first launch
        if (launch_count >= 3) {
            // A day is 86,400,000 ms, so with a first launch at time T the prompt appears on the
            // third or a later launch at or after T plus that. Declining sets nothing, so the
            // prompt returns on each later launch that qualifies.
            if (System.currentTimeMillis() >= date_firstLaunch + (1000 * 60 * 60 * 24)) {
                showRatePrompt(context, editor);
            }
        }

        // Saves the count and first-launch time; the dialog keeps the same editor and commits it
        // again when the user accepts.
        editor.commit();
    }

    public static void showRatePrompt(final Context context, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lannotra.music")));

                        if (editor != null) {
                            editor.putBoolean("rated", true);
                            editor.commit();
                        }
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }
}
