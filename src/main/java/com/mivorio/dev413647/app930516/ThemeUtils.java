package com.mivorio.dev413647.app930516;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource (e.g. a style) that a theme attribute refers to, or 0 when the theme has none. */
    static int getResourceAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context themedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int textColorPrimary(Context context) {
        return color(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    static int textColorSecondary(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of a theme attribute (a colour list gives its default colour), or 0 without one. */
    static int getColorAttr(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
