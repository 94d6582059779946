/*
 * Receives an activity and answers with its screen capture through the given bitmap callback.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;

public interface PlotlineScreenshotCallback {
    void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback bitmapCallback);
}
