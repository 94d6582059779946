/*
 * Small view helpers: a null-safe emptiness test, tinting of a drawable resource, and turning a
 * shape drawable resource into a filled, bordered, rounded background with dp sizes converted to
 * pixels.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import so.plotline.insights.FlowViews.PositionScaler;

public class StringUtils {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int tintColor) {
        // mutate() gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, tintColor);
        return drawable;
    }

    /**
     * Fills the shape drawable with the colour and a border; radius and border width are dp.
     */
    public static Drawable getRoundedBackground(Context context, int drawableId, float cornerRadius, int backgroundColor,
                                                float borderWidth, int borderColor) {
        // The resource must be a shape drawable, or the cast throws ClassCastException; mutate
        // keeps these changes off other uses of it.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, drawableId).mutate();
        drawable.setCornerRadius(PositionScaler.dpToPx(cornerRadius));
        drawable.setColor(backgroundColor);
        // The border width is truncated to whole pixels, e.g. 1 dp at density 2.75 gives 2.75,
        // then 2 px.
        drawable.setStroke((int) PositionScaler.dpToPx(borderWidth), borderColor);
        return drawable;
    }
}
