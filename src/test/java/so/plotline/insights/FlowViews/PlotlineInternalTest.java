/*
 * Runs the example app as user "alice" against a stub backend and exercises PlotlineInternal's
 * view position callback. The targets are native views, a fragment's views and elements inside the
 * example's WebView. PlainActivity reuses the example's views on a page that triggers no flows.
 * Each answer comes back through a callback, so the tests wait with ExampleApp.runUntil before
 * asserting. Afterwards the shared WebElementBridge's webView is cleared and the backend stopped,
 * so the next test starts without them.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.example.ExampleActivity;
import so.plotline.insights.example.ExampleApp;
import so.plotline.insights.stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class PlotlineInternalTest {
    // The example's views on a page that triggers no flows
    public static class PlainActivity extends ExampleActivity {
    }

    private StubBackend backend;
    private PlainActivity activity;
    private final PlotlineViewPositionCallback callback = PlotlineInternal.getInstance().getViewPositionCallback();

    @Before
    public void start() throws Exception {
        backend = new StubBackend();
        activity = ExampleApp.startApp(backend, "alice", PlainActivity.class).get();
    }

    @After
    public void stop() {
        // The bridge is a singleton. Without this it would keep pointing at this test's WebView in
        // the next test.
        WebElementBridge.getInstance().webView = null;
        backend.stop();
    }

    @Test
    public void locatesNativeFragmentAndWebElements() throws Exception {
        Map<String, ViewPosition> found = new HashMap<>();
        // Each pair is a fragment class name and an element id. An empty fragment id searches the
        // whole activity.
        for (String[] ids : new String[][]{{"", "button1"}, {"ExampleFragment", "text2"}, {"OtherFragment", "text2"}, {"", "offer"}}) {
            // One at a time: Robolectric's WebView keeps only the last script for the page stand-in
            callback.getViewPosition(activity, ids[0], ids[1], position -> found.put(ids[0] + "/" + ids[1], position));
            // Waits for each answer before asking for the next id.
            assertTrue(ExampleApp.runUntil(() -> found.containsKey(ids[0] + "/" + ids[1])));
        }
        assertEquals(PositionScaler.getViewRect(activity.findViewById(android.R.id.button1)), found.get("/button1").position);
        assertEquals(PositionScaler.getViewRect(activity.findViewById(android.R.id.text2)), found.get("ExampleFragment/text2").position);
        // No resumed fragment has that class name, so the lookup answers null.
        assertNull(found.get("OtherFragment/text2"));
        // The web element's rect is offset by the WebView's position
        RectF web = PositionScaler.getViewRect(activity.webView);
        int[] offer = ExampleApp.WEB_PAGE.get("offer");
        // With offer given as x, y, width and height, the expected rect is left = web.left + x,
        // top = web.top + y, right = left + width and bottom = top + height.
        assertEquals(new RectF(web.left + offer[0], web.top + offer[1], web.left + offer[0] + offer[2], web.top + offer[1] + offer[3]),
                found.get("/offer").position);
    }

    @Test
    public void presenceLeavesOutHiddenAndMissingElements() throws Exception {
        // text1 is still in the layout but invisible, so it counts as hidden rather than missing.
        activity.findViewById(android.R.id.text1).setVisibility(View.INVISIBLE);
        List<ElementSearchObject> asked = new ArrayList<>();
        for (String id : new String[]{"button1", "text1", "offer", "missing"}) {
            // The page id matches the activity's simple class name, and the empty fragment id
            // searches the whole activity.
            asked.add(new ElementSearchObject("f-" + id, "PlainActivity", "", id));
        }
        List<String> present = new ArrayList<>();
        callback.areViewsPresent(activity, asked, views -> views.forEach(view -> present.add(view.flowId)));
        assertTrue(ExampleApp.runUntil(() -> !present.isEmpty()));
        // Only the visible native button and the web element are reported, in the order asked. The
        // hidden text1 and the absent id are left out.
        assertEquals(Arrays.asList("f-button1", "f-offer"), present);
    }

    @Test
    public void allElementsLeaveOutAnIdSeenAtTwoPlaces() throws Exception {
        TextView copy = new TextView(activity);
        copy.setId(android.R.id.text1);
        copy.setText("Second text1");
        ((LinearLayout) activity.findViewById(android.R.id.button1).getParent()).addView(copy);
        List<String> ids = new ArrayList<>();
        // Waits for layout so the copy has a size before elements are collected.
        ExampleApp.runUntil(() -> copy.getHeight() > 0);
        callback.getAllElements(activity, positions -> {
            for (int i = 0; i < positions.length(); i++) {
                ids.add(positions.optJSONObject(i).optString("clientFragmentId") + "/" + positions.optJSONObject(i).optString("clientElementId"));
            }
        });
        assertTrue(ExampleApp.runUntil(() -> !ids.isEmpty()));
        assertTrue(ids.containsAll(Arrays.asList("/button1", "ExampleFragment/text2", "/offer", "/terms")));
        // Ids from native, fragment and web sources all appear. text1, seen twice, is dropped
        // entirely rather than reported once.
        assertTrue(!ids.contains("/text1"));
    }
}
