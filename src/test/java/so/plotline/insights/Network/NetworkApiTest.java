/*
 * Calls Plotline.init and NetworkApi against a StubBackend whose base URL is set before each test.
 * It checks the request bodies the backend recorded under each call name and its count of answered
 * requests. The init helper waits for the first answer, then sleeps briefly and idles the main
 * looper so the init callback has run before any assertion. The tests cover the flags and store
 * filled by init and a rejected key, the exact body of each recorded call, and eligibility that
 * drops completed and unknown flows. They also cover page registration, which succeeds only with
 * an uploaded image key.
 */
package so.plotline.insights.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import so.plotline.insights.Plotline;
import so.plotline.insights.stub.StubBackend;
import so.plotline.insights.example.ExampleApp;

/**
 * The backend calls as the SDK makes them, against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkApiTest {
    private StubBackend backend;

    @Before
    public void start() throws Exception {
        backend = new StubBackend();
        // Set before any init, as the SDK expects the base URL first.
        ApiClientFactory.setBaseUrl(backend.getBaseUrl());
    }

    @After
    public void stop() {
        backend.stop();
    }

    private void init(String apiKey, String userId) throws Exception {
        Plotline.init(RuntimeEnvironment.getApplication(), apiKey, userId);
        // The answered count only shows the backend replied. The sleep and looper idle let the
        // response handling and its callback finish.
        ExampleApp.runUntil(() -> backend.answered.get() > 0);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initFillsTheStoreAndAWrongKeyGetsNoInit() throws Exception {
        // For "tester" the stub answers with test-user data: the test flag true and
        // "test-token-1".
        init("demo-key", "tester");
        Plotline plotline = Plotline.getInstance();
        assertTrue(plotline.getInitialized() && plotline.getShouldEnableFlows());
        assertEquals("true", plotline.getIsTestUserHeader());
        assertEquals("test-token-1", plotline.getTestUserToken());
        // The store indexes steps by flow id: welcome is a PAGE step and start-tip targets
        // button1.
        assertEquals("PAGE", plotline.getFlowStore().stepsByFlowId.get("welcome").type);
        assertEquals("button1", plotline.getFlowStore().stepsByFlowId.get("start-tip").clientElementId);

        // Reset so the second init waits for its own answer, not the first one.
        backend.answered.set(0);
        init("wrong-key", "tester");
        assertFalse(Plotline.getInstance().getInitialized());
        // A rejected key never reaches the init callback. The new instance keeps initialized false
        // and its empty starting store.
        assertTrue(Plotline.getInstance().getFlowStore().stepsByFlowId.isEmpty());
    }

    @Test
    public void recordedCallsArriveAsSent() throws Exception {
        init("demo-key", "alice");
        // The null last argument adds no key to the recorded body.
        NetworkApi.sendEvent("Opened", Arrays.asList("plan"), "Home", null);
        NetworkApi.sendAttributes(new JSONArray("[{name: 'plan', value: 'pro'}]"));
        NetworkApi.sendSurveyAnswer("s1", "q1", new JSONArray("['yes']"), null);
        NetworkApi.sendEventBatch(new JSONArray("[{eventName: 'e1'}]"));
        NetworkApi.sendUserAttributes(new JSONObject("{age: 30}"));
        // Six answers: the init plus the five calls above.
        assertTrue(ExampleApp.runUntil(() -> backend.answered.get() == 6));
        assertEquals("[{\"eventName\":\"Opened\",\"propertyKeys\":[\"plan\"],\"activityName\":\"Home\"}]", backend.received("event").toString());
        assertEquals("[{\"attributes\":[{\"name\":\"plan\",\"value\":\"pro\"}]}]", backend.received("attributes").toString());
        assertEquals("[{\"studyId\":\"s1\",\"questionId\":\"q1\",\"answer\":[\"yes\"]}]", backend.received("survey-answer").toString());
        assertEquals("[{\"eventsData\":[{\"eventName\":\"e1\"}]}]", backend.received("event-batch").toString());
        assertEquals("[{\"age\":30}]", backend.received("user-attributes").toString());
    }

    private List<String> eligible(List<String> flowIds) throws Exception {
        List<String> ids = new ArrayList<>();
        // Asks with an empty second list and two nulls; only the flow ids vary between calls.
        NetworkApi.fetchEligibleFlows(flowIds, new ArrayList<>(), null, null, result -> {
            for (int i = 0; i < result.optJSONArray("flows").length(); i++) {
                ids.add(result.optJSONArray("flows").optJSONObject(i).optString("id"));
            }
            // The marker is added after the ids, so the wait ends even when no flow is eligible.
            ids.add("answered");
        });
        assertTrue(ExampleApp.runUntil(() -> ids.contains("answered")));
        return ids;
    }

    @Test
    public void eligibilityLeavesOutCompletedAndUnknownFlows() throws Exception {
        init("demo-key", "alice");
        List<String> asked = Arrays.asList("welcome", "start-tip", "nope");
        // The unknown id "nope" is left out; both known flows are eligible before any action.
        assertEquals(Arrays.asList("welcome", "start-tip", "answered"), eligible(asked));
        NetworkApi.logFlowEvent("welcome", "welcome-1", "show", null, false);
        // start-tip is logged as completed, while welcome is only shown and not completed.
        NetworkApi.logFlowEvent("start-tip", "start-tip-1", "DISMISS", "got-it", true);
        assertTrue(ExampleApp.runUntil(() -> backend.received("flow-action").size() == 2));
        // Only the completed start-tip drops out; the merely shown welcome stays eligible.
        assertEquals(Arrays.asList("welcome", "answered"), eligible(asked));
    }

    @Test
    public void aPageRegistersOnlyWithAnUploadedImage() throws Exception {
        init("demo-key", "tester");
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        List<String> keys = new ArrayList<>();
        NetworkApi.uploadPageImage("Home", image.getPath(), result -> keys.add(result.optString("key")));
        assertTrue(ExampleApp.runUntil(() -> !keys.isEmpty()));
        // The stub stores the three written bytes under the key returned by the upload.
        assertEquals(Integer.valueOf(3), backend.uploadedSize(keys.get(0)));

        // This key was never uploaded, so the stub records no registration for it; the next call
        // uses the real key.
        NetworkApi.registerPage("pages/never-uploaded.png", "Home", 470, 320, new JSONArray(), "PORTRAIT");
        NetworkApi.registerPage(keys.get(0), "Home", 470, 320, new JSONArray("[{clientElementId: 'b'}]"), "PORTRAIT");
        // init, upload URL, PUT and the two registrations
        assertTrue(ExampleApp.runUntil(() -> backend.answered.get() == 5));
        assertEquals(1, backend.received("page/register").size());
        JSONObject page = backend.received("page/register").get(0);
        assertEquals(keys.get(0), page.getString("pageImage"));
        // The page height and width are passed in that order (470 then 320) and come back under
        // pageHeight and pageWidth.
        assertEquals("Home 470 320 [{\"clientElementId\":\"b\"}] PORTRAIT", page.getString("clientPageId") + " " + page.getInt("pageHeight")
                + " " + page.getInt("pageWidth") + " " + page.getJSONArray("pageElements") + " " + page.getString("pageOrientation"));
    }
}
