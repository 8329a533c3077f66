/* Stand-in for the Flurry analytics SDK, which is not served: sends nothing. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
        Log.d("FlurryAgent", "session start (stand-in, nothing sent)");
    }

    public static void onEndSession(Context context) {
        Log.d("FlurryAgent", "session end (stand-in, nothing sent)");
    }
}
