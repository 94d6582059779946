package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Styles of one layout node. Sizes are in dp and font sizes in sp; a missing number stays null
 * and a missing colour empty, so the view keeps its default.
 */
public class StepStyles {
    public String backgroundColor;
    public String textColor;
    public String borderColor;
    public String fontFamily;
    public Integer cornerRadius;
    public Integer borderWidth;
    public Integer fontSize;
    public Float letterSpacing;
    public List<String> textDecoration = new ArrayList<>();

    public StepStyles(JSONObject json) {
        backgroundColor = json.optString("backgroundColor");
        textColor = json.optString("textColor");
        borderColor = json.optString("borderColor");
        fontFamily = json.optString("fontFamily");
        // has() tells an absent value, which stays null, apart from an explicit 0.
        cornerRadius = json.has("cornerRadius") ? json.optInt("cornerRadius") : null;
        borderWidth = json.has("borderWidth") ? json.optInt("borderWidth") : null;
        fontSize = json.has("fontSize") ? json.optInt("fontSize") : null;
        // Read as a double and narrowed to float.
        letterSpacing = json.has("letterSpacing") ? (float) json.optDouble("letterSpacing") : null;
        JSONArray decorations = json.optJSONArray("textDecoration");
        // A missing textDecoration leaves the list empty, which FontLoader reads as normal style.
        for (int i = 0; decorations != null && i < decorations.length(); i++) {
            textDecoration.add(decorations.optString(i));
        }
    }
}
