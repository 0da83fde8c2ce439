package com.pelvitia.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme resource an attribute points at, or 0 when the theme does not set it. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving with true follows references to the final value; resourceId is 0 when that
        // value is no resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // A new wrapper on each call, with the theme applied over the context's own.
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        // Gives 0, a transparent colour, when the theme sets no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    static int getSecondaryColor(Context context, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return array.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled in finally, so it goes back even when getColor throws.
            array.recycle();
        }
    }

    static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // 0 is what comes back when the attribute is not set.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
