/*
 * Holds two rects for one located element; FlowStore anchors a tooltip at the bottom-left corner
 * of position.
 */
package so.plotline.insights.Models;

import android.graphics.RectF;

public class ViewPosition {
    public RectF position;
    public RectF bounds;

    public ViewPosition(RectF position, RectF bounds) {
        this.position = position;
        this.bounds = bounds;
    }
}
