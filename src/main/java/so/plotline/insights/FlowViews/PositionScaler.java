package so.plotline.insights.FlowViews;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class PositionScaler {
    /**
     * Uses the system display density. For example, 16 dp on a density-2.0 screen gives 32 px.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Scales a web page's CSS pixels to screen pixels.
     */
    public static float scale(float cssPixels) {
        // CSS pixels are scaled the same way as dp, so 100 CSS px becomes 250 px at density 2.5.
        return dpToPx(cssPixels);
    }

    /**
     * The view's rect on screen.
     */
    public static RectF getViewRect(View view) {
        int[] location = new int[2];
        // The array is filled with x, then y. The rect covers the whole view, including any part
        // that is clipped.
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * The part of the view that is visible, in window coordinates.
     */
    public static RectF getViewBounds(View view) {
        // Unlike getViewRect, this rect is clipped by the parents and the window.
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return new RectF(rect);
    }
}
