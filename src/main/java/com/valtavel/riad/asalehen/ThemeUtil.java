package com.valtavel.riad.asalehen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class ThemeUtil {

    // Ascending, as obtainStyledAttributes wants them.
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    /** The colour the theme gives attr, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The resource (such as a theme) the theme gives attr, or 0 when it gives none. */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The primary and secondary text colours of the theme themeResId (content drawn on the
     * toolbar's background), falling back to the context's theme. The getters recycle it.
     */
    public static TypedArray getThemeAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, TEXT_COLORS);
    }

    public static int getPrimaryColor(TypedArray attrs) {
        int color = attrs.getColor(0, Color.WHITE);
        attrs.recycle();
        return color;
    }

    public static int getSecondaryColor(TypedArray attrs, int fallback) {
        int color = attrs.getColor(1, fallback);
        attrs.recycle();
        return color;
    }
}
