/*
 * Answers an areViewsPresent search with those of the asked elements that are present.
 */
package so.plotline.insights.FlowViews;

import java.util.List;

public interface PlotlineViewsPresenceListener {
    void onViewsPresent(List<ElementSearchObject> viewsPresent);
}
