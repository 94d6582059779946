/*
 * Starts the example app on a page without flows, waits for init, then drives the SDK's FlowStore
 * directly. It puts flows on the store's queue and calls showActiveFlow. The tests check that only
 * the queue head shows and that an action moves on to the next flow and reaches the stub backend
 * as flow-action reports. They also check that the close button dismisses without a report, and
 * that a TOOLTIP tied to an element shows only once that element is found, placed at it. flow()
 * builds a minimal flow: a text reading "Text of" plus the id, and an OK button with an ACCEPT
 * action.
 */
package so.plotline.insights.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.FlowViews.PlotlineInternalTest.PlainActivity;
import so.plotline.insights.FlowViews.PositionScaler;
import so.plotline.insights.Helpers.EventLogger;
import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.Plotline;
import so.plotline.insights.example.ExampleApp;
import so.plotline.insights.stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class FlowStoreTest {
    private StubBackend backend;
    private PlainActivity activity;
    private FlowStore store;

    @Before
    public void start() throws Exception {
        backend = new StubBackend();
        activity = ExampleApp.startApp(backend, "alice", PlainActivity.class).get();
        assertTrue(ExampleApp.runUntil(() -> Plotline.getInstance().getInitialized()));
        store = Plotline.getInstance().getFlowStore();
    }

    @After
    public void stop() {
        WebElementBridge.getInstance().webView = null;
        backend.stop();
    }

    private static Flow flow(String id, String type, String elementId) throws Exception {
        // The step id is "s-" plus the flow id, and the empty fragment id searches the whole
        // activity.
        return new Flow(new JSONObject("{id: '" + id + "', stepId: 's-" + id + "', type: '" + type + "', clientFragmentId: '',"
                + " clientElementId: '" + elementId + "', showCloseButton: true, layout: {type: 'CONTAINER', children: ["
                + "{type: 'TEXT', content: 'Text of " + id + "'}, {type: 'BUTTON', content: 'OK', action: {type: 'ACCEPT', name: 'ok'}}]}}"));
    }

    private List<View> shownViews() {
        // Collects every view under the shown dialog's window.
        return ExampleApp.viewsOf(store.shownDialog.getWindow().getDecorView(), new ArrayList<>());
    }

    private String shownText() {
        return ((TextView) shownViews().stream().filter(v -> v instanceof TextView).findFirst().get()).getText().toString();
    }

    @Test
    public void showsTheHeadThenTheNextAfterAnAction() throws Exception {
        store.flowQueue.add(flow("m1", "MODAL", ""));
        store.flowQueue.add(flow("m2", "MODAL", ""));
        store.showActiveFlow(activity, null);
        // The second call leaves m1 on screen rather than replacing it or moving on to m2.
        store.showActiveFlow(activity, null);
        assertEquals("Text of m1", shownText());

        // A button's action is reported as completed and the next flow shows
        shownViews().stream().filter(v -> v instanceof TextView && v.hasOnClickListeners()).findFirst().get().performClick();
        assertEquals("Text of m2", shownText());
        // Three reports are expected: m1 shown, m1 accepted with its action name, and m2 shown.
        // They are compared as a set, so arrival order is not checked.
        assertTrue(ExampleApp.runUntil(() -> backend.received("flow-action").size() == 3));
        Set<String> reported = new HashSet<>();
        backend.received("flow-action").forEach(action -> reported.add(action.toString()));
        assertEquals(new HashSet<>(Arrays.asList("{\"flowId\":\"m1\",\"stepId\":\"s-m1\",\"actionType\":\"show\",\"isCompleted\":false}",
                "{\"flowId\":\"m1\",\"stepId\":\"s-m1\",\"actionType\":\"ACCEPT\",\"action\":\"ok\",\"isCompleted\":true}",
                "{\"flowId\":\"m2\",\"stepId\":\"s-m2\",\"actionType\":\"show\",\"isCompleted\":false}")), reported);

        // The close button dismisses without a report
        shownViews().stream().filter(v -> !(v instanceof TextView) && v.hasOnClickListeners()).findFirst().get().performClick();
        assertFalse(store.shownDialog.isShowing());
        assertTrue(store.flowQueue.isEmpty());
        // No flow action mentioning m2 may be waiting in the event logger's queue.
        assertFalse(EventLogger.queue.toString().matches(".*Plotline Flow Action[^}]*m2.*"));
    }

    @Test
    public void aSearchableFlowShowsOnlyAtItsFoundElement() throws Exception {
        // Without the WebView an element that is not on screen is answered at once
        WebElementBridge.getInstance().webView = null;
        store.flowQueue.add(flow("t0", "TOOLTIP", "missing"));
        store.showActiveFlow(activity, null);
        // The element is not found, so nothing is shown and shownDialog stays null.
        assertEquals(null, store.shownDialog);

        // Cleared so the unfound t0 is no longer at the head ahead of t1.
        store.flowQueue.clear();
        store.flowQueue.add(flow("t1", "TOOLTIP", "button1"));
        store.showActiveFlow(activity, null);
        assertTrue(ExampleApp.runUntil(() -> store.shownDialog != null));
        // The dialog window's y equals the bottom of button1's rect cut to an int, placing the
        // tooltip right under the button.
        assertEquals((int) PositionScaler.getViewRect(activity.findViewById(android.R.id.button1)).bottom,
                store.shownDialog.getWindow().getAttributes().y);
    }
}
