package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A flow's trigger on a page: type PAGE fires on the page visit, any other type when its element
 * is on screen. id is the id of the flow that the step triggers.
 */
public class FlowStep {
    /**
     * This is the key in FlowStore's maps, so a second step for the same flow replaces the first
     * in stepsByFlowId. Missing fields read as empty strings.
     */
    public String id;
    public String type;
    public String clientPageId;
    public String clientFragmentId;
    public String clientElementId;

    public FlowStep(JSONObject json) {
        id = json.optString("id");
        type = json.optString("type");
        clientPageId = json.optString("clientPageId");
        clientFragmentId = json.optString("clientFragmentId");
        clientElementId = json.optString("clientElementId");
    }
}
