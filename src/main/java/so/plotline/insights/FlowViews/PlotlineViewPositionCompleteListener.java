package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/**
 * Receives the answer to PlotlineViewPositionCallback.getViewPosition.
 */
public interface PlotlineViewPositionCompleteListener {
    // position is null when the element is not found or not visible
    void onViewReady(ViewPosition position);
}
