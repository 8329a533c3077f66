/* Stand-in for the Facebook SDK 3.x app events logger, which is not served: sends nothing. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger", "activate (stand-in, nothing sent)");
    }

    public static void deactivateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger", "deactivate (stand-in, nothing sent)");
    }
}
