/*
 * Captures a page snapshot for the insights backend. collectPositions walks the activity's content
 * views and records the on-screen bounds of views that carry a client element id, grouped by the
 * visible fragment that holds them. It adds scaled web view elements when a web view is available,
 * then hands the combined array to a listener. A ScreenshotTask built from a bitmap and an element
 * array reads screen size, orientation and page name when constructed. Its doInBackground crops
 * and saves the bitmap, uploads it and registers the page under the returned key, and
 * onPostExecute then notifies the done listener and toasts the status.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.EventLogger;
import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.FlowViews.PositionScaler;
import so.plotline.insights.Network.JsonCallback;
import so.plotline.insights.Network.NetworkApi;
import so.plotline.insights.Plotline;

/**
 * The String result is the status message that doInBackground hands to onPostExecute for the
 * toast.
 */
public class ScreenshotTask extends AsyncTask <Void, Void, String> {
    public Activity activity;
    public Bitmap screenshot;
    public String screenshotPath;
    public JSONArray elements;
    public ScreenshotDoneListener doneListener;
    public String orientation = "PORTRAIT";

    public int screenHeight, screenWidth;
    public String pageName;

    public ScreenshotTask(Activity activity, ScreenshotDoneListener doneListener, Bitmap screenshot, JSONArray elements) {
        this.activity = activity;
        this.doneListener = doneListener;
        this.elements = elements;

        // Every task writes to this same path in app-private storage, so each capture overwrites
        // the previous PNG.
        screenshotPath = activity.getFilesDir() + "/lumcsbtjdersaxql.png";

        // Screen size in pixels from the default display is used both to crop the bitmap and to
        // register the page.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        // The page name is read at construction, so the upload is tagged with the page current at
        // capture even if navigation happens before the background work runs.
        pageName = Plotline.getInstance().getCurrentPage();
        // Any orientation other than landscape keeps the PORTRAIT default.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "LANDSCAPE";
        }

        this.screenshot = screenshot;
    }

    /**
     * Called from onPostExecute once the task finishes, whatever the status message is.
     */
    public interface ScreenshotDoneListener{
        void onDone();
    }

    /**
     * The listener is called once: synchronously when no web view is available, otherwise from the
     * web elements callback.
     */
    public static void collectPositions(@NonNull final Activity activity, final PlotlineScreenshotPositionsCompleteListener listener) {
        ViewGroup contentView = activity.findViewById(Window.ID_ANDROID_CONTENT);

        // Per fragment: the element ids seen, the ids with conflicting positions, and the recorded view objects
        final HashMap<String, HashSet<String>> elementsVisible = new HashMap<>();
        final HashMap<String, HashSet<String>> elementsToRemove = new HashMap<>();
        final HashMap<String, HashMap<String, JSONObject>> fragmentMap = new HashMap<>();

        // Only the direct children of the content frame are roots for the walk.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View v = contentView.getChildAt(i);

            for (final View child : collectChildViews(v)) {
                // Views without a client element id are skipped entirely and never affect conflict
                // detection.
                final String currElementId = EventLogger.getClientElementId(child);
                if (currElementId == null) { // No clientElement id provided
                    continue;
                }

                int[] location = new int[2];
                // Absolute screen coordinates, the same frame that web element positions are
                // shifted into below.
                child.getLocationOnScreen(location);

                final JSONObject viewObj = new JSONObject();
                try {
                    if (currElementId.contains("plotlinefloatingbutton")) {
                        continue;
                    }

                    // Finding fragment corresponding to the current view.
                    String fragmentName;
                    // For native apps the last visible fragment in the list whose view contains
                    // this id wins. If none match or the lookup throws, the name stays empty, and
                    // other frameworks always use the empty name.
                    if (Plotline.getInstance().getFramework().equals("NATIVE")) {
                        fragmentName = "";
                        try {
                            for (Fragment fragment: Plotline.getInstance().getCurrentFragments()) {
                                if (fragment.isVisible() && fragment.getView() != null && EventLogger.findViewByClientElementId(activity, fragment.getView(), currElementId) != null) {
                                    fragmentName = fragment.getClass().getSimpleName();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        fragmentName = "";
                    }

                    // Register the fragment name in elementVisible hashset
                    if (!elementsVisible.containsKey(fragmentName)) {
                        elementsVisible.put(fragmentName, new HashSet<String>());
                    }

                    // Register the fragment name in removed views hashset
                    if (!elementsToRemove.containsKey(fragmentName)) {
                        elementsToRemove.put(fragmentName, new HashSet<String>());
                    }

                    // Register the fragment name in fragmentMap hashmap
                    if (!fragmentMap.containsKey(fragmentName)) {
                        fragmentMap.put(fragmentName, new HashMap<String, JSONObject>());
                    }

                    // Check if this clientElement for corresponding fragment is already present in the hashset
                    if (!elementsVisible.get(fragmentName).contains(currElementId)) {
                        elementsVisible.get(fragmentName).add(currElementId);
                    } else {
                        if (fragmentMap.get(fragmentName).containsKey(currElementId)) {
                            JSONObject existingViewObj = fragmentMap.get(fragmentName).get(currElementId);
                            JSONObject existingPositionObj = existingViewObj.getJSONObject("position");
                            // Example: an id first stored at (0,200) with size 1080x150 and seen
                            // again at (0,400) is marked, and both copies are dropped from the
                            // output for that fragment.
                            if (existingPositionObj.getInt("x") == location[0] && existingPositionObj.getInt("y") == location[1]
                                    && existingPositionObj.getInt("width") == child.getWidth() && existingPositionObj.getInt("height") == child.getHeight()) {
                                // This child exists exactly in the same position within this fragment, ignore
                                continue;
                            } else {
                                elementsToRemove.get(fragmentName).add(currElementId);
                            }
                        } else {
                            elementsToRemove.get(fragmentName).add(currElementId);
                        }
                        // Repeated ids are only marked here; they are not recorded again
                        continue;
                    }

                    viewObj.put("clientElementId", currElementId);
                    viewObj.put("clientFragmentId", fragmentName);
                    JSONObject positionObj = new JSONObject();
                    positionObj.put("x", location[0]);
                    positionObj.put("y", location[1]);
                    positionObj.put("width", child.getWidth());
                    positionObj.put("height", child.getHeight());
                    viewObj.put("position", positionObj);

                    // The id is already marked as seen, so a zero-size first occurrence makes any
                    // later occurrence count as a conflict.
                    if (child.getHeight() == 0 || child.getWidth() == 0) {
                        // If view is of zero size, don't add it the fragment map.
                        continue;
                    }

                    // The node is filled from the view to read its visibility to the user, and
                    // recycled once that is read.
                    AccessibilityNodeInfo currAccessNode = AccessibilityNodeInfo.obtain();
                    child.onInitializeAccessibilityNodeInfo(currAccessNode);
                    boolean isVisible = currAccessNode.isVisibleToUser();
                    currAccessNode.recycle();
                    if (!isVisible) {
                        // If view is not visible to the user, don't add it the fragment map.
                        continue;
                    }

                    fragmentMap.get(fragmentName).put(currElementId, viewObj);
                } catch (Exception e) {
                    // ignore this view
                }
            }
        }

        // Now lets generate the JsonArray from the map
        final JSONArray positions = new JSONArray();
        // Output order follows HashMap iteration, not the order of views on screen.
        for (String fragmentName: fragmentMap.keySet()) {
            HashMap<String, JSONObject> viewMap = fragmentMap.get(fragmentName);
            // If conflicts were found in a particular clientId then remove it from the fragmentMap.
            for(String conflictId: elementsToRemove.get(fragmentName)) {
                if (viewMap.containsKey(conflictId)) {
                    viewMap.remove(conflictId);
                }
            }
            for(String key: viewMap.keySet()) {
                positions.put(viewMap.get(key));
            }
        }

        if (WebElementBridge.isWebViewAvailable()) {
            WebElementBridge.fetchWebElements(new WebElementBridge.WebElementsListener() {
                @Override
                public void onElementsReceived(JSONArray elements) {
                    if (elements != null) {
                        for (int i = 0; i < elements.length(); i++) {
                            try {
                                // The web view's rect is read afresh for each element, so offsets
                                // use its current on-screen place.
                                RectF rect = PositionScaler.getViewRect(WebElementBridge.getInstance().webView);
                                JSONObject posObj = elements.getJSONObject(i).getJSONObject("position");
                                // Web coordinates are scaled, then shifted by the web view's left
                                // and top edges and truncated. For example, a scaled x of 27.5
                                // with the web view's left edge at 40 gives 67.
                                posObj.put("x", (int) (PositionScaler.scale(posObj.getInt("x")) + rect.left));
                                posObj.put("y", (int) (PositionScaler.scale(posObj.getInt("y")) + rect.top));
                                posObj.put("width", (int) (PositionScaler.scale(posObj.getInt("width"))));
                                posObj.put("height", (int) (PositionScaler.scale(posObj.getInt("height"))));
                                elements.getJSONObject(i).put("position", posObj);
                                positions.put(elements.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // This call also runs when no web elements arrive, so the native positions are
                    // still delivered.
                    listener.onPositionsReady(positions);
                }

                @Override
                public void onElementsPresent(List<ElementSearchObject> matchedObjects) {

                }

                @Override
                public void onElementRect(RectF rectF) {

                }
            });
            // Returning here keeps the listener from being called a second time below.
            return;
        }

        listener.onPositionsReady(positions);
    }

    /**
     * Returns a leaf view, or a group with no children, as a one-item list. For a group, each child
     * contributes the group itself followed by that child's subtree, so a group with three children
     * appears three times. Those repeats reach collectPositions with identical bounds and are
     * skipped there by the same-position check.
     */
    public static ArrayList<View> collectChildViews(View v) {
        // A leaf or empty group ends the recursion as a single-item list.
        if (!(v instanceof ViewGroup) || ((ViewGroup) v).getChildCount() == 0) {
            ArrayList<View> viewList = new ArrayList<>();
            viewList.add(v);
            return viewList;
        }

        ArrayList<View> result = new ArrayList<>();
        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            result.add(v);
            result.addAll(collectChildViews(child));
        }
        return result;
    }

    @Override
    public String doInBackground(Void... voids) {
        String message;

        // A null bitmap skips saving and upload and reports failure through the toast.
        if (screenshot == null) {
            message = "Screenshot Capture Failed";
        } else {
            // Cropping happens only when the bitmap covers the screen in both dimensions, keeping
            // its top-left area. For example, 1080x2400 on a 1080x2340 screen becomes 1080x2340,
            // while a bitmap 1000 pixels wide is left as it is.
            if (screenshot.getHeight() >= screenHeight && screenshot.getWidth() >= screenWidth)
                screenshot = Bitmap.createBitmap(screenshot, 0, 0, screenWidth, screenHeight);

            File screenshotFile = new File(screenshotPath);
            // try-with-resources closes the stream even when compressing throws, and the early
            // return skips the upload.
            try (FileOutputStream fos = new FileOutputStream(screenshotFile)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 85, fos);
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return "Screenshot Save Failed";
            }

            // The upload runs asynchronously, so the success message means the file was saved, not
            // that the upload finished. The page is registered only inside the callback.
            NetworkApi.uploadPageImage(pageName, screenshotPath, new JsonCallback() {
                @Override
                public void onResult(JSONObject ret) {
                    try {
                        // The page is registered with the key from the upload response plus the
                        // size, elements and orientation captured earlier. If the key is missing,
                        // the exception is logged and the page is not registered.
                        NetworkApi.registerPage(ret.getString("key"), pageName, screenHeight, screenWidth, elements, orientation);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            message = "Screenshot Capture Successful";
        }
        return message;
    }

    @Override
    public void onPostExecute(String message) {
        super.onPostExecute(message);
        // The done listener runs before the toast, so a toast failure cannot stop it.
        doneListener.onDone();
        try {
            // The toast is shown on the activity's context. Any exception is caught so a failed
            // toast does not propagate from the main-thread callback.
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
