/*
 * Runs the example host under Robolectric and holds the helpers the tests share. startApp points
 * the SDK at the stub, initialises it for a user and shows the activity. runUntil then steps the
 * main looper one task at a time, and before each step answerWebView answers the bridge's latest
 * script from WEB_PAGE. run() walks the whole path: it prints the init result and the elements
 * found, taps through up to three flows, taps the capture button, prints the registered page, then
 * pauses and prints the events sent. The static answered field is shared across runs and keeps
 * each script callback from being answered twice.
 */
package so.plotline.insights.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.WebElementBridge;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Network.ApiClientFactory;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.stub.StubBackend;

/**
 * The example host app, run under Robolectric: `mvn test -Dtest=ExampleApp` (see the README). It
 * starts the stub backend, starts the SDK for a test user on ExampleActivity and prints what each
 * part did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    // The web page in the WebView: element id -> x, y, width, height in CSS pixels
    public static final Map<String, int[]> WEB_PAGE = new LinkedHashMap<>();
    static {
        // offer sits at x 10, y 20 and is 120 by 40; terms at x 10, y 80 and is 200 by 20.
        WEB_PAGE.put("offer", new int[]{10, 20, 120, 40});
        WEB_PAGE.put("terms", new int[]{10, 80, 200, 20});
    }
    /**
     * The last script callback given an answer; answerWebView skips it so each script is answered
     * once.
     */
    private static ValueCallback<String> answered;

    @Test
    public void run() throws Exception {
        StubBackend backend = new StubBackend();
        ActivityController<ExampleActivity> controller = startApp(backend, "tester", ExampleActivity.class);
        ExampleActivity activity = controller.get();

        // The result is ignored; on a timeout the prints below show what state the SDK reached.
        runUntil(() -> Plotline.getInstance().getInitialized());
        Plotline plotline = Plotline.getInstance();
        System.out.println("Init: flows enabled " + plotline.getShouldEnableFlows() + ", test user "
                + plotline.getIsTestUserHeader() + ", pages with flows " + plotline.getFlowStore().pageFlowIds);
        System.out.println("Page searched: " + plotline.getCurrentPage() + ", fragments " + plotline.getCurrentFragments());
        // button1 and text2 are native views and offer lives only in WEB_PAGE; the callback prints
        // null for an element that is not found.
        for (String elementId : new String[]{"button1", "text2", "offer"}) {
            PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(activity, "", elementId,
                    position -> System.out.println("Element found: " + elementId + " at " + (position == null ? null : position.position)));
        }

        FlowStore store = plotline.getFlowStore();
        for (int shown = 0; shown < 3; shown++) {
            // Stops at the first timeout, so fewer than three flows end the loop early.
            if (!runUntil(() -> store.shownDialog != null && store.shownDialog.isShowing())) {
                break;
            }
            // Takes the head of flowQueue as the flow being shown.
            Flow flow = store.flowQueue.peek();
            StringBuilder line = new StringBuilder("Flow shown: " + flow.id + " (" + flow.type + "):");
            TextView button = null;
            for (View view : viewsOf(store.shownDialog.getWindow().getDecorView(), new ArrayList<>())) {
                if (view instanceof TextView) {
                    line.append(" \"").append(((TextView) view).getText()).append('"');
                    // Keeps the last clickable TextView in layout order, where PlotlineTest taps
                    // the first.
                    button = view.hasOnClickListeners() ? (TextView) view : button;
                }
            }
            System.out.println(line);
            System.out.println("Tap: \"" + button.getText() + "\"");
            button.performClick();
            // Waits for any action of this flow other than its show.
            runUntil(() -> backend.received("flow-action").stream().anyMatch(action -> isTapOf(flow, action)));
            backend.received("flow-action").stream().filter(action -> isTapOf(flow, action))
                    .forEach(action -> System.out.println("  flow action at the backend: " + action));
        }

        View capture = activity.findViewById(R.id.plotlinefloatingbutton);
        System.out.println("Tap: capture button \"" + ((TextView) capture).getText() + "\"");
        capture.performClick();
        if (runUntil(() -> backend.received("page/register").size() > 0)) {
            JSONObject page = backend.received("page/register").get(0);
            System.out.println("Page registered: " + page.getString("clientPageId") + " " + page.getInt("pageWidth") + "x"
                    + page.getInt("pageHeight") + " " + page.getString("pageOrientation") + ", image "
                    + page.getString("pageImage") + " (" + backend.uploadedSize(page.getString("pageImage")) + " bytes)");
            JSONArray elements = page.getJSONArray("pageElements");
            for (int i = 0; i < elements.length(); i++) {
                System.out.println("  element: " + elements.get(i));
            }
        }

        controller.pause();
        runUntil(() -> backend.received("event-batch").size() > 0);
        JSONArray events = backend.received("event-batch").get(0).getJSONArray("eventsData");
        System.out.println("Events sent on pause: " + events.length());
        for (int i = 0; i < events.length(); i++) {
            System.out.println("  " + events.get(i));
        }
        WebElementBridge.getInstance().webView = null;
        backend.stop();
    }

    /**
     * The host's start: points the SDK at the stub, starts it for the user, then shows the activity.
     */
    public static <T extends Activity> ActivityController<T> startApp(StubBackend backend, String userId, Class<T> activityClass) {
        // Set before init so that the SDK's first request already goes to the stub.
        ApiClientFactory.setBaseUrl(backend.getBaseUrl());
        // The stub answers 401 to any apiKey not listed in its apiKeys.
        Plotline.init(RuntimeEnvironment.getApplication(), "demo-key", userId);
        // setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        showWindow(controller.get());
        // Runs the main-looper tasks due within the next 100 ms of Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    private static boolean isTapOf(Flow flow, JSONObject action) {
        // Any action of the flow except "show", such as DISMISS or NEXT.
        return flow.id.equals(action.optString("flowId")) && !"show".equals(action.optString("actionType"));
    }

    // Robolectric never marks a window visible to the user, as Android's window manager does once
    // it is on screen; here the host's test side marks it
    public static void showWindow(Activity activity) {
        // The decor view's parent is the view root; the call goes through reflection because that
        // class is not in the public SDK.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    // The view and all views below it, in layout order
    public static List<View> viewsOf(View view, List<View> found) {
        // Depth-first with each parent before its children; the caller passes the empty list that
        // collects them.
        found.add(view);
        // The instanceof test in the loop condition leaves plain views with no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            viewsOf(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Runs the main looper one task at a time until done holds (10 s at most), answering the
     * WebView's scripts after each task, as the page would.
     */
    public static boolean runUntil(BooleanSupplier done) throws Exception {
        // The 10 s is wall-clock time, not Robolectric's clock, and the condition is checked
        // first, so a condition that already holds returns true at once.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Answering before each step lets a callback registered by the previous task be
            // answered before the next one runs.
            answerWebView();
            shadowOf(Looper.getMainLooper()).runOneTask();
            // The sleep gives other threads, such as the stub's HTTP thread, time to answer.
            Thread.sleep(2);
        }
        return true;
    }

    // Stand-in for the page's JavaScript, which Robolectric's WebView doesn't run: the answer is
    // computed from WEB_PAGE for the bridge's two scripts
    private static void answerWebView() throws JSONException {
        WebView webView = WebElementBridge.getInstance().webView;
        ShadowWebView shadow = webView == null ? null : shadowOf(webView);
        // The shadow keeps only the last evaluated script, so a script replaced before this check
        // is never answered.
        if (shadow == null || shadow.getLastEvaluatedJavascriptCallback() == null
                || shadow.getLastEvaluatedJavascriptCallback() == answered) {
            return;
        }
        answered = shadow.getLastEvaluatedJavascriptCallback();
        String script = shadow.getLastEvaluatedJavascript();
        // The presence script is the function's source wrapped in parentheses and called with one
        // JSON array argument.
        String presentCall = "(" + WebElementBridge.PRESENT_ELEMENTS_JS + ")(";
        JSONArray answer = new JSONArray();
        if (script.startsWith(presentCall)) {
            // Strips the call prefix and the closing parenthesis to get the array; asked entries
            // offer and x give back only the offer entry.
            JSONArray asked = new JSONArray(script.substring(presentCall.length(), script.length() - 1));
            for (int i = 0; i < asked.length(); i++) {
                if (WEB_PAGE.containsKey(asked.getJSONObject(i).getString("clientElementId"))) {
                    answer.put(asked.getJSONObject(i));
                }
            }
        } else {
            // Any other script gets every WEB_PAGE element with an empty fragment id and its
            // rectangle; offer gives x 10, y 20, width 120, height 40.
            for (Map.Entry<String, int[]> element : WEB_PAGE.entrySet()) {
                int[] rect = element.getValue();
                answer.put(new JSONObject().put("clientElementId", element.getKey()).put("clientFragmentId", "")
                        .put("position", new JSONObject().put("x", rect[0]).put("y", rect[1]).put("width", rect[2]).put("height", rect[3])));
            }
        }
        // The answer goes back as JSON array text, as a page script's result would.
        answered.onReceiveValue(answer.toString());
    }
}
