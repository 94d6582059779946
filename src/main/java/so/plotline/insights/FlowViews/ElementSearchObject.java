/*
 * Holds the four identifiers that locate one element inside a flow (flow, page, fragment, element)
 * plus an active flag. It converts them to and from JSON under the keys "flowId", "clientPageId",
 * "clientFragmentId", "clientElementId" and "isActiveFlow", and getSearchKey joins the identifiers
 * into one string.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONObject;

public class ElementSearchObject {

    public String flowId;
    public String clientFragmentId;
    public String clientElementId;
    public String clientPageId;
    public boolean activeFlow = false;

    public ElementSearchObject(String flowId, String clientPageId, String clientFragmentId, String clientElementId) {
        this.flowId = flowId;
        this.clientPageId = clientPageId;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId = clientElementId;
    }

    /**
     * Keys are read in order, and a missing or mistyped key stops reading and only prints the
     * exception. Fields read before it keep their values, and later ones stay null, or false for
     * the flag.
     */
    public ElementSearchObject(JSONObject json) {
        try {
            this.flowId = json.getString("flowId");
            this.clientPageId = json.getString("clientPageId");
            this.clientFragmentId = json.getString("clientFragmentId");
            this.clientElementId = json.getString("clientElementId");
            this.activeFlow = json.getBoolean("isActiveFlow");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("flowId", flowId);
            obj.put("clientPageId", clientPageId);
            obj.put("clientFragmentId", clientFragmentId);
            obj.put("clientElementId", clientElementId);
            obj.put("isActiveFlow", activeFlow);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public String getSearchKey() {
        // Fields join in flow, page, fragment, element order, and a null field appears as the text
        // "null", e.g. "f1:p1:null:e1".
        return this.flowId + ":" + this.clientPageId + ":" + this.clientFragmentId + ":" + this.clientElementId;
    }

    public void setActiveFlow(boolean activeFlow) {
        this.activeFlow = activeFlow;
    }

    public boolean isActiveFlow() {
        return this.activeFlow;
    }
}
