package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

/**
 * Receives the result of the capture started through PlotlineScreenshotCallback.
 */
public interface PlotlineScreenshotBitmapCallback {
    // bitmap is null when the capture failed
    void onBitmap(Bitmap bitmap);
}
