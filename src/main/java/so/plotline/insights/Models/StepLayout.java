/*
 * Builds a flow's layout tree recursively from JSON: each node reads its own settings, its styles
 * and its optional action, then builds a child node for each entry of children, so the whole tree
 * exists once the root constructor returns.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a flow's layout tree: CONTAINER, TEXT, BUTTON, IMAGE or SHAPEABLEIMAGE. Width and
 * height are dp, -1 for MATCH_PARENT, 0 to wrap. Margins and padding are ordered top, end,
 * bottom, start.
 */
public class StepLayout {
    public String type;
    public String content;
    public String orientation;
    public String gravity;
    public float weight;
    public int width;
    public int height;
    public int[] margins;
    public int[] padding;
    public StepStyles styles;
    public Action action;
    public List<StepLayout> children = new ArrayList<>();

    /**
     * The node's tap action; optString with a null fallback leaves each absent key null rather
     * than empty.
     */
    public static class Action {
        public String type;
        public String target;
        public String name;
        public String data;

        public Action(JSONObject json) {
            type = json.optString("type", null);
            target = json.optString("target", null);
            name = json.optString("name", null);
            data = json.optString("data", null);
        }
    }

    public StepLayout(JSONObject json) {
        type = json.optString("type");
        content = json.optString("content");
        // A node with no orientation key is laid out as VERTICAL.
        orientation = json.optString("orientation", "VERTICAL");
        gravity = json.optString("gravity");
        // Absent weight gives 0.
        weight = (float) json.optDouble("weight", 0);
        // Absent width or height gives 0, which the class comment treats as wrap.
        width = json.optInt("width");
        height = json.optInt("height");
        margins = toSides(json.optJSONArray("margins"));
        padding = toSides(json.optJSONArray("padding"));
        // Without a styles key an empty object is parsed, leaving every style at its default.
        styles = new StepStyles(json.has("styles") ? json.optJSONObject("styles") : new JSONObject());
        // action stays null when there is no action key, so readers must check it before use.
        if (json.has("action")) {
            action = new Action(json.optJSONObject("action"));
        }
        JSONArray childArray = json.optJSONArray("children");
        // Children keep their JSON order, and each one parses its own subtree before the next is
        // read.
        for (int i = 0; childArray != null && i < childArray.length(); i++) {
            children.add(new StepLayout(childArray.optJSONObject(i)));
        }
    }

    /**
     * Returns four entries in every case: no array gives zeros, slots a short array lacks read 0
     * through optInt, and entries past the fourth are ignored, e.g. [8, 4] gives top 8, end 4,
     * bottom 0, start 0.
     */
    private static int[] toSides(JSONArray array) {
        int[] sides = new int[4];
        for (int i = 0; array != null && i < 4; i++) {
            sides[i] = array.optInt(i);
        }
        return sides;
    }
}
