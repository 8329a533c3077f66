/*
 * Counts app starts in a private preferences file and shows a three-button rating dialog once the
 * count reaches the threshold. Each call counts as one start: it adds one to "starts", saves it,
 * and compares the result with "promptAt", which defaults to five. "Rate" and "Never" set
 * "answered", which stops all later counting and prompting. "Later" moves "promptAt" five starts
 * past the current count.
 */
package com.brilano.common.util.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/** Asks the user to rate the app once it has been started often enough. */
public class AppRater {
    private static final int STARTS_UNTIL_PROMPT = 5;

    public static void promptUserToRate(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("answered", false)) {
            return;
        }
        // Saved before the check, so a start is counted even when no dialog follows.
        final int starts = prefs.getInt("starts", 0) + 1;
        prefs.edit().putInt("starts", starts).commit();
        if (starts < prefs.getInt("promptAt", STARTS_UNTIL_PROMPT)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage("Enjoying the app? Please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the store link opens, so this prompt does not come back
                        // afterwards.
                        prefs.edit().putBoolean("answered", true).commit();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Answering Later at start 5 stores promptAt 10, so starts 6 to 9 stay
                        // silent and start 10 asks again.
                        prefs.edit().putInt("promptAt", starts + STARTS_UNTIL_PROMPT).commit();
                    }
                })
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("answered", true).commit();
                    }
                })
                .show();
    }
}
