package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/*
 * Reads colours from the theme and derives readable ones from them.
 */
final class ThemeUtils {

    // The style id that the theme attribute names, 0 if none.
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The colorPrimary that the style gives.
    static int resolveThemeItem(Context context, int styleId) {
        TypedArray array = context.obtainStyledAttributes(styleId, new int[] { R.attr.colorPrimary });
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    // Black or white, whichever reads better on the colour.
    static int getContrastingColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    // The foreground toned halfway toward the background, for inactive icons.
    static int getTintedColor(int background, int foreground) {
        return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }

    static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
