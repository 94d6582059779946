/*
 * Holds one flow read from a JSON object; absent strings become empty, absent booleans false, and
 * the layout key is parsed into a StepLayout tree.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Flow {
    // Types shown at their target element's position; any other type is a modal
    public static final List<String> SEARCHABLE_TYPES = Arrays.asList("TOOLTIP");

    public String id;
    public String stepId;
    public String type;
    public List<String> pages = new ArrayList<>();
    public String clientFragmentId;
    public String clientElementId;
    public StepLayout layout;
    public boolean showCloseButton;
    public String closeButtonColor;
    public int closeButtonSize;
    public int closeButtonPadding;

    public Flow(JSONObject json) {
        id = json.optString("id");
        stepId = json.optString("stepId");
        type = json.optString("type");
        JSONArray pageArray = json.optJSONArray("pages");
        // With no pages array the list stays empty; each entry is kept as a string in its order.
        for (int i = 0; pageArray != null && i < pageArray.length(); i++) {
            pages.add(pageArray.optString(i));
        }
        clientFragmentId = json.optString("clientFragmentId");
        clientElementId = json.optString("clientElementId");
        // StepLayout is built from whatever optJSONObject returns, so the layout key is expected
        // to hold an object.
        layout = new StepLayout(json.optJSONObject("layout"));
        showCloseButton = json.optBoolean("showCloseButton");
        closeButtonColor = json.optString("closeButtonColor");
        // Without these keys the close button gets size 24 and padding 4.
        closeButtonSize = json.optInt("closeButtonSize", 24);
        closeButtonPadding = json.optInt("closeButtonPadding", 4);
    }
}
