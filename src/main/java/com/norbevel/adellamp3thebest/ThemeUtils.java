package com.norbevel.adellamp3thebest;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, and from the toolbar theme that the
 * toolbar_theme attribute names.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that attr points at in the context's theme, 0 when unset. */
    static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The colour of attr in the context's theme, 0 when unset. */
    static int resolveColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** A theme built from the context's theme with the given style laid over it. */
    static Resources.Theme obtainTheme(Context context, int style) {
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    /** The theme's primary text colour, the colour of active controls on the toolbar. */
    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /** The theme's secondary text colour, for inactive indicators; fallback when unset. */
    static int getIndicatorColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        final TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
