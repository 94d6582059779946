package so.plotline.insights.Models;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import so.plotline.insights.FlowViews.FlowStepViewFactory;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Network.NetworkApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.ViewLocator;

/**
 * The user's flow triggers from init, and the queue of eligible flows waiting to be shown. One
 * flow is shown at a time: the head of the queue.
 */
public class FlowStore {
    /**
     * Only the head is ever shown. It leaves the queue when its dialog gets an action, or when its
     * view can't be built.
     */
    public Queue<Flow> flowQueue = new LinkedList<>();
    // Page id -> ids of the flows triggered on that page
    public HashMap<String, Set<String>> pageFlowIds = new HashMap<>();
    /**
     * Holds one step per flow id; a later step with the same id replaces the earlier one.
     */
    public HashMap<String, FlowStep> stepsByFlowId = new HashMap<>();
    public Dialog shownDialog;

    public FlowStore(JSONArray steps) {
        for (int i = 0; steps != null && i < steps.length(); i++) {
            FlowStep step = new FlowStep(steps.optJSONObject(i));
            stepsByFlowId.put(step.id, step);
            if (!pageFlowIds.containsKey(step.clientPageId)) {
                pageFlowIds.put(step.clientPageId, new HashSet<String>());
            }
            // This is a Set, so a flow listed twice on one page appears once.
            pageFlowIds.get(step.clientPageId).add(step.id);
        }
    }

    /**
     * Shows the head of the queue unless a flow is already shown. A searchable type is located
     * first and shown only once its element is found, at that position; position is null until
     * then.
     */
    public void showActiveFlow(final Context context, ViewPosition position) {
        final Flow flow = flowQueue.peek();
        // A dialog dismissed without an action no longer counts as showing. Its flow is still the
        // head, so the next call shows it again.
        if (flow == null || (shownDialog != null && shownDialog.isShowing())) {
            return;
        }
        // On the first pass, a tooltip is only located. The call returns here, and showing happens
        // when the search answers with a position.
        if (Flow.SEARCHABLE_TYPES.contains(flow.type) && position == null) {
            PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(Plotline.getInstance().getResumedActivity(),
                    flow.clientFragmentId, flow.clientElementId, found -> {
                        // Stale answers are dropped: nothing is shown if the element wasn't found
                        // or the head changed during the search.
                        if (found != null && flow == flowQueue.peek()) {
                            showActiveFlow(context, found);
                        }
                    });
            return;
        }

        final Dialog dialog = new Dialog(context, R.style.plotline_modal);
        // Any action closes the flow, but only an action with a type is reported. The flow is
        // removed before the next head is tried; otherwise the same flow would be picked again.
        ViewLocator.FlowActionListener listener = (flowId, actionType, target, name, data, isCompleted) -> {
            if (actionType != null) {
                NetworkApi.logFlowEvent(flowId, flow.stepId, actionType, name, isCompleted);
            }
            dialog.dismiss();
            flowQueue.remove(flow);
            showActiveFlow(context, null);
        };
        View flowView = FlowStepViewFactory.buildFlowView(context, flow, listener);
        if (flowView == null) {
            // A layout that can't be built is dropped so the queue moves on
            flowQueue.remove(flow);
            showActiveFlow(context, null);
            return;
        }
        dialog.setContentView(flowView);
        if (position != null) {
            // Anchors the dialog's top-left corner just under the element, taking x from its left
            // edge and y from its bottom edge.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = (int) position.position.left;
            params.y = (int) position.position.bottom;
            dialog.getWindow().setAttributes(params);
        }
        // Recorded so that later calls wait while this dialog is showing.
        shownDialog = dialog;
        dialog.show();
        // The show event carries no action name and is marked not completed.
        NetworkApi.logFlowEvent(flow.id, flow.stepId, "show", null, false);
    }
}
