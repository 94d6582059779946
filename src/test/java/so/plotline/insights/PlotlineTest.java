/*
 * Drives the SDK the way a host starts it, through ExampleApp and the in-process StubBackend, and
 * checks what the backend received as JSON. Each test gets a fresh backend in start(), and stop()
 * shuts it down and clears the WebView that ExampleActivity handed to the bridge. The first test
 * starts user "alice", for whom no capture button appears, taps through the flows that show, and
 * checks the reported flow actions and the event batch sent on pause. The second starts user
 * "tester", taps the capture button and checks the page registration.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.example.ExampleActivity;
import so.plotline.insights.example.ExampleApp;
import so.plotline.insights.stub.StubBackend;

/**
 * The SDK as a host starts it, against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotlineTest {
    /**
     * A new backend per test, so each received list starts empty and the counts in a test cover
     * only that test.
     */
    private StubBackend backend;

    @Before
    public void start() throws Exception {
        backend = new StubBackend();
    }

    @After
    public void stop() {
        // ExampleApp.answerWebView reads this static reference, so a WebView left over from the
        // previous test's activity would otherwise still be answered.
        WebElementBridge.getInstance().webView = null;
        backend.stop();
    }

    /**
     * Gives, in arrival order, the actionType of each flow-action body whose flowId matches; a
     * show followed by a DISMISS for start-tip gives [show, DISMISS].
     */
    private List<String> actionsOf(String flowId) {
        List<String> actions = new ArrayList<>();
        for (JSONObject action : backend.received("flow-action")) {
            if (action.optString("flowId").equals(flowId)) {
                actions.add(action.optString("actionType"));
            }
        }
        return actions;
    }

    @Test
    public void anElementOnScreenTriggersItsFlowWhoseTapIsReported() throws Exception {
        ActivityController<ExampleActivity> controller = ExampleApp.startApp(backend, "alice", ExampleActivity.class);
        assertTrue(ExampleApp.runUntil(() -> Plotline.getInstance().getInitialized()));
        // The capture button is absent for "alice", while for "tester" it appears once the SDK is
        // ready.
        assertNull(controller.get().findViewById(R.id.plotlinefloatingbutton));

        // The page's flows show one at a time (welcome on the page visit, start-tip at button1,
        // web-offer at the web page's element): each is tapped through
        FlowStore store = Plotline.getInstance().getFlowStore();
        // At most three dialogs are handled, and the loop ends early once start-tip and welcome
        // each have two actions, a show and a tap; web-offer's actions are not asserted.
        for (int shown = 0; shown < 3 && (actionsOf("start-tip").size() < 2 || actionsOf("welcome").size() < 2); shown++) {
            assertTrue(ExampleApp.runUntil(() -> store.shownDialog != null && store.shownDialog.isShowing()));
            // The count before the tap lets the wait below end only on a flow-action that arrives
            // after it.
            int reported = backend.received("flow-action").size();
            // Taps the first clickable TextView in layout order inside the dialog's window; get()
            // throws if the dialog has none.
            ExampleApp.viewsOf(store.shownDialog.getWindow().getDecorView(), new ArrayList<>()).stream()
                    .filter(view -> view instanceof TextView && view.hasOnClickListeners()).findFirst().get().performClick();
            // The result is ignored: if nothing arrives within 10 s the loop goes on and the
            // assertions that follow report it.
            ExampleApp.runUntil(() -> backend.received("flow-action").size() > reported);
        }
        assertEquals("[show, DISMISS]", actionsOf("start-tip").toString());
        assertEquals("[show, NEXT]", actionsOf("welcome").toString());

        // Leaving the page sends the queued events
        controller.pause();
        assertTrue(ExampleApp.runUntil(() -> backend.received("event-batch").size() > 0));
        // Compared as text, so the match depends on the key order and spacing of the JSON the SDK
        // sends.
        assertTrue(backend.received("event-batch").get(0).toString().contains(
                "\"properties\":{\"flowId\":\"start-tip\",\"stepId\":\"start-tip-1\",\"actionType\":\"DISMISS\",\"actionId\":\"got-it\"}"));
    }

    @Test
    public void aTestUsersCaptureRegistersThePageWithItsElements() throws Exception {
        ExampleActivity activity = ExampleApp.startApp(backend, "tester", ExampleActivity.class).get();
        // The capture button is added after start, so the test waits for it rather than looking it
        // up at once.
        assertTrue(ExampleApp.runUntil(() -> activity.findViewById(R.id.plotlinefloatingbutton) != null));
        View capture = activity.findViewById(R.id.plotlinefloatingbutton);
        capture.performClick();
        // Also waits for the capture button to be visible, not only for the registration to
        // arrive.
        assertTrue(ExampleApp.runUntil(() -> backend.received("page/register").size() > 0 && capture.getVisibility() == View.VISIBLE));

        JSONObject page = backend.received("page/register").get(0);
        // Both fields are joined so one assertion checks them together.
        assertEquals("ExampleActivity PORTRAIT", page.getString("clientPageId") + " " + page.getString("pageOrientation"));
        // uploadedSize gives null for a key that was never uploaded, and unboxing it throws, so a
        // missing upload fails with an exception rather than with false.
        assertTrue(backend.uploadedSize(page.getString("pageImage")) > 0);
        List<String> elements = new ArrayList<>();
        JSONArray pageElements = page.getJSONArray("pageElements");
        for (int i = 0; i < pageElements.length(); i++) {
            // Each entry is "fragment/element"; views outside a fragment and web elements have an
            // empty fragment id, which gives "/button1" and "/offer".
            elements.add(pageElements.getJSONObject(i).getString("clientFragmentId") + "/" + pageElements.getJSONObject(i).getString("clientElementId"));
        }
        // The list is the failure message, so a failing run shows what was registered.
        assertTrue(elements.toString(), elements.containsAll(List.of("/button1", "/text1", "ExampleFragment/text2", "/offer")));
        // The SDK's own capture button must not be registered as a page element.
        assertTrue(!elements.contains("/plotlinefloatingbutton"));
    }
}
