package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Locates the elements that flows are attached to. PlotlineInternal holds a default for native
 * views and the WebView bridge; a host may replace it through PlotlineInternal.setPositionCallback.
 */
public interface PlotlineViewPositionCallback {
    /**
     * Answers through the listener and may do so later. The listener gets null when the element is
     * missing or hidden.
     */
    void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, PlotlineViewPositionCompleteListener listener);

    /**
     * Returns the view directly rather than through a listener.
     */
    View getView(Activity activity, String clientFragmentId, String clientElementId);

    /**
     * The listener receives the subset of the given elements that were found.
     */
    void areViewsPresent(Activity activity, List<ElementSearchObject> elements, PlotlineViewsPresenceListener listener);

    void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener);
}
