package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.List;

public class FontLoader {
    public interface FontCallback {
        void onFont(Typeface font);
    }

    /**
     * Loads a system font family by name, bold and italic as the decorations ask; nothing is
     * downloaded.
     */
    public static void loadTypeface(Context context, String fontFamily, List<String> decoration, FontCallback callback) {
        // Decorations combine: BOLD and ITALIC together give BOLD_ITALIC (1 | 2 = 3).
        int style = Typeface.NORMAL;
        if (decoration.contains("BOLD")) {
            style |= Typeface.BOLD;
        }
        if (decoration.contains("ITALIC")) {
            style |= Typeface.ITALIC;
        }
        // The callback runs synchronously, before loadTypeface returns. An unknown family name
        // falls back to the default family.
        callback.onFont(Typeface.create(fontFamily, style));
    }
}
