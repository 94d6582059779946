/*
 * Writes the SDK's debug messages to the Android log under the tag Plotline.
 */
package so.plotline.insights.Helpers;

import android.util.Log;

public class DebugLog {
    public static void log(String message) {
        Log.d("Plotline", message);
    }
}
