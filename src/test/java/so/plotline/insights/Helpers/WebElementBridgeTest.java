/*
 * Drives WebElementBridge against Robolectric's WebView shadow, where no JavaScript runs. Each
 * test reads the last evaluated script and hands that script's answer to its callback by hand. The
 * listener logs all three kinds of answer into one list, so their order is checked as well. The
 * singleton's webView is cleared after each test.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PositionScaler;

@RunWith(RobolectricTestRunner.class)
public class WebElementBridgeTest {
    private final List<Object> answers = new ArrayList<>();
    private final WebElementBridge.WebElementsListener listener = new WebElementBridge.WebElementsListener() {
        @Override
        public void onElementsReceived(JSONArray webElementsObject) {
            answers.add(webElementsObject);
        }

        @Override
        public void onElementRect(RectF rectF) {
            answers.add(rectF);
        }

        @Override
        public void onElementsPresent(List<ElementSearchObject> presentElements) {
            presentElements.forEach(element -> answers.add(element.getSearchKey()));
        }
    };

    private ShadowWebView page() {
        WebElementBridge.getInstance().webView = new WebView(RuntimeEnvironment.getApplication());
        return shadowOf(WebElementBridge.getInstance().webView);
    }

    @After
    public void stop() {
        WebElementBridge.getInstance().webView = null;
    }

    @Test
    public void findsAnElementsRectAmongAllElements() {
        ShadowWebView page = page();
        WebElementBridge.findElement("", "offer", listener);
        // The all-elements script is sent wrapped as an immediately called function.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("(" + WebElementBridge.ALL_ELEMENTS_JS + ")("));
        // Two elements are answered; only the one whose id matches "offer" is turned into a rect.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[{clientElementId: 'terms', position: {x: 1, y: 1, width: 1, height: 1}},"
                + " {clientElementId: 'offer', position: {x: 10, y: 20, width: 30, height: 40}}]");
        WebElementBridge.findElement("", "missing", listener);
        // An empty answer gives a null rect, and a "null" answer to fetchWebElements gives null
        // elements.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[]");
        WebElementBridge.fetchWebElements(listener);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        float scale = PositionScaler.scale(1);
        // For x 10, y 20, width 30, height 40, the rect is left 10, top 20, right 40, bottom 60,
        // each times the scale factor.
        assertEquals(Arrays.asList(new RectF(10 * scale, 20 * scale, 40 * scale, 60 * scale), null, null), answers);
    }

    @Test
    public void passesTheSearchedElementsToThePageAndBack() throws Exception {
        ShadowWebView page = page();
        ElementSearchObject asked = new ElementSearchObject("f1", "Home", "", "offer");
        WebElementBridge.findElements(Arrays.asList(asked, new ElementSearchObject("f2", "Home", "", "gone")), listener);
        String script = page.getLastEvaluatedJavascript();
        // The script is "(" + PRESENT_ELEMENTS_JS + ")(" + JSON + ")". Skipping the script's
        // length plus 3 characters at the start and 1 at the end leaves the JSON that was sent.
        JSONArray sent = new JSONArray(script.substring(WebElementBridge.PRESENT_ELEMENTS_JS.length() + 3, script.length() - 1));
        assertEquals(2, sent.length());
        // Answering with only the first sent element reports only f1. Its key has an empty
        // fragment id between the colons.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[" + sent.get(0) + "]");
        assertEquals(Arrays.asList("f1:Home::offer"), answers);
    }
}
