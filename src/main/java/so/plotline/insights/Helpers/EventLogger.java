/*
 * Collects events in a shared in-memory JSON array and sends the whole array as one batch on
 * flush, then starts a fresh array. It also maps a view to its resource entry name and searches a
 * view tree depth-first for a given name. logEvent and flush both lock on the class, so an event
 * logged during a flush lands either in the array being sent or in the new one.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Network.NetworkApi;

/**
 * Queues the SDK's events and sends them in one batch on flush.
 */
public class EventLogger {
    /**
     * Replaced rather than cleared on flush, so later events go into a new array instead of the
     * one just handed to sendEventBatch.
     */
    public static JSONArray queue = new JSONArray();

    public static synchronized void logEvent(String eventName, JSONObject properties) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("eventName", eventName);
        event.put("properties", properties);
        // Epoch milliseconds at the moment of logging, not of sending, so a batch keeps each
        // event's own time.
        event.put("timestamp", System.currentTimeMillis());
        queue.put(event);
    }

    public static synchronized void flush() {
        // An empty queue makes no network call and keeps the same array.
        if (queue.length() > 0) {
            NetworkApi.sendEventBatch(queue);
            queue = new JSONArray();
        }
    }

    /**
     * The view's resource entry name, or null for a view with no id or one with no entry.
     */
    public static String getClientElementId(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static View findViewByClientElementId(Activity activity, View root, String clientElementId) {
        // clientElementId must not be null; calling equals on it lets a root with no name simply
        // fail to match.
        if (clientElementId.equals(getClientElementId(root))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are searched depth-first in child order, so the first match wins when
            // several views share a name; activity is only passed along.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewByClientElementId(activity, group.getChildAt(i), clientElementId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
