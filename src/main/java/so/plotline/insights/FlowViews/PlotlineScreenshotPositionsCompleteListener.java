package so.plotline.insights.FlowViews;

import org.json.JSONArray;

/**
 * Receives the positions from PlotlineViewPositionCallback.getAllElements.
 */
public interface PlotlineScreenshotPositionsCompleteListener {
    // Each item: {"clientElementId", "clientFragmentId", "position": {"x", "y", "width", "height"}}
    void onPositionsReady(JSONArray positions);
}
