package so.plotline.insights;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import so.plotline.insights.Helpers.EventLogger;

public class ViewLocator {
    public interface FlowActionListener {
        // actionType, target, name and data are null for a close or a button without an action
        void onAction(String flowId, String actionType, String target, String name, String data, boolean isCompleted);
    }

    /**
     * Finds the view whose id has the given entry name, inside the current fragment of that class
     * name when one is given, else anywhere in the activity.
     */
    public static View findView(Activity activity, String clientFragmentId, String clientElementId) {
        // Without an activity or an element id there is nothing to search.
        if (activity == null || clientElementId == null) {
            return null;
        }
        // A null or empty fragment id searches the whole window from its decor view.
        if (clientFragmentId == null || clientFragmentId.isEmpty()) {
            return EventLogger.findViewByClientElementId(activity, activity.getWindow().getDecorView(), clientElementId);
        }
        // Only resumed fragments are searched, and the first one of that class with a view wins.
        // If none matches, the result is null rather than a search of the whole activity.
        for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
            if (fragment.getClass().getSimpleName().equals(clientFragmentId) && fragment.getView() != null) {
                return EventLogger.findViewByClientElementId(activity, fragment.getView(), clientElementId);
            }
        }
        return null;
    }
}
