package so.plotline.insights;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Network.NetworkApi;

/**
 * Builds the eligibility request from the triggered steps and queues whatever flows the answer
 * lists. Nothing is shown here directly; showing goes through FlowStore.
 */
public class FlowSender {
    /**
     * Asks the backend which of the steps' flows the user may see; the eligible ones join the
     * queue and the head of the queue is shown. Called on every search pass, so an empty list
     * makes no call.
     */
    public static void showFlows(List<FlowStep> steps, List<String> surveyIds, String triggerEvent,
                                 JSONObject eventData, final Context context) {
        if (steps.isEmpty()) {
            return;
        }
        // The backend is asked by flow id, because a FlowStep's id is the id of the flow it
        // triggers.
        List<String> flowIds = new ArrayList<>();
        for (FlowStep step : steps) {
            flowIds.add(step.id);
        }
        // A null survey id list is sent as an empty list.
        NetworkApi.fetchEligibleFlows(flowIds, surveyIds == null ? new ArrayList<String>() : surveyIds,
                triggerEvent, eventData, result -> {
                    FlowStore store = Plotline.getInstance().getFlowStore();
                    JSONArray flows = result.optJSONArray("flows");
                    for (int i = 0; flows != null && i < flows.length(); i++) {
                        store.flowQueue.add(new Flow(flows.optJSONObject(i)));
                    }
                    // Also reached when the answer has no "flows" array. In that case nothing new
                    // is queued, but the current head is still offered for showing.
                    store.showActiveFlow(context, null);
                });
    }
}
