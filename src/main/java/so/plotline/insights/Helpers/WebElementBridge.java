package so.plotline.insights.Helpers;

import android.graphics.RectF;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PositionScaler;

/**
 * Lets web content in the host's WebView take part: elements are found by their HTML id in the
 * page through evaluateJavascript. The host hands its WebView over through getInstance().webView.
 */
public class WebElementBridge {
    // Takes an array of ElementSearchObject JSON and returns those whose element is on the page
    public static final String PRESENT_ELEMENTS_JS = "function(list){return list.filter(function(o){"
            + "var e=document.getElementById(o.clientElementId);return e!=null&&e.getBoundingClientRect().width>0;});}";
    // Returns every element with an id and its position in CSS pixels
    public static final String ALL_ELEMENTS_JS = "function(){var out=[];var all=document.querySelectorAll('[id]');"
            + "for(var i=0;i<all.length;i++){var r=all[i].getBoundingClientRect();out.push({clientElementId:all[i].id,"
            + "clientFragmentId:'',position:{x:r.left,y:r.top,width:r.width,height:r.height}});}return out;}";

    /**
     * Created lazily by getInstance. webView stays null until the host sets it, and evaluate uses
     * it without a check, so call isWebViewAvailable first.
     */
    public static WebElementBridge instance;
    public WebView webView;

    public interface WebElementsListener {
        void onElementsReceived(JSONArray webElementsObject);

        void onElementRect(RectF rectF);

        void onElementsPresent(List<ElementSearchObject> presentElements);
    }

    public static WebElementBridge getInstance() {
        if (null == instance)
            instance = new WebElementBridge();
        return instance;
    }

    public static boolean isWebViewAvailable() {
        WebView webView = getInstance().webView;
        // A WebView detached from its window has no page on screen to search.
        return webView != null && webView.isAttachedToWindow();
    }

    /**
     * Answers the element's rect in the WebView, scaled to screen pixels, or null when the page
     * has no such element.
     */
    public static void findElement(final String clientFragmentId, final String clientElementId, final WebElementsListener listener) {
        // Fetches every element and matches the id here, so clientElementId is never put into the
        // script text.
        evaluate(ALL_ELEMENTS_JS, "", result -> {
            for (int i = 0; result != null && i < result.length(); i++) {
                JSONObject element = result.optJSONObject(i);
                // Ids are compared exactly, and the first element with a matching id wins.
                if (element.optString("clientElementId").equals(clientElementId)) {
                    JSONObject position = element.optJSONObject("position");
                    // Each of x, y, width and height is scaled on its own. At density 2, x=10 and
                    // width=50 CSS px give left 20 and right 120.
                    float left = PositionScaler.scale((float) position.optDouble("x"));
                    float top = PositionScaler.scale((float) position.optDouble("y"));
                    listener.onElementRect(new RectF(left, top, left + PositionScaler.scale((float) position.optDouble("width")),
                            top + PositionScaler.scale((float) position.optDouble("height"))));
                    return;
                }
            }
            // Also reached when the page's answer was unreadable.
            listener.onElementRect(null);
        });
    }

    public static void findElements(List<ElementSearchObject> elements, final WebElementsListener listener) {
        JSONArray request = new JSONArray();
        for (ElementSearchObject element : elements) {
            // The list reaches the page function as an array literal of the objects' JSON.
            request.put(element.toJson());
        }
        // The page keeps only the objects whose element exists and has nonzero width. A zero-width
        // element therefore counts as absent.
        evaluate(PRESENT_ELEMENTS_JS, request.toString(), result -> {
            List<ElementSearchObject> present = new ArrayList<>();
            // An unreadable answer yields an empty list, not null.
            for (int i = 0; result != null && i < result.length(); i++) {
                present.add(new ElementSearchObject(result.optJSONObject(i)));
            }
            listener.onElementsPresent(present);
        });
    }

    /**
     * Answers every element with an id, positions in CSS pixels, or null when the page gave none.
     */
    public static void fetchWebElements(final WebElementsListener listener) {
        // The positions are left in CSS pixels, unlike those from findElement.
        evaluate(ALL_ELEMENTS_JS, "", listener::onElementsReceived);
    }

    // Runs (function)(argument) in the page; the answer arrives as JSON text, null when unreadable
    private static void evaluate(String function, String argument, final ValueCallback<JSONArray> callback) {
        // evaluateJavascript returns the script's value as JSON text. A script error or an
        // undefined value comes back as "null", which JSONArray rejects, so the result is null.
        getInstance().webView.evaluateJavascript("(" + function + ")(" + argument + ")", value -> {
            JSONArray result = null;
            try {
                result = new JSONArray(value);
            } catch (JSONException | NullPointerException e) {
                DebugLog.log("Unreadable WebView answer: " + value);
            }
            callback.onReceiveValue(result);
        });
    }
}
