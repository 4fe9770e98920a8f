package com.lorvedex.maherzain;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and resources from the current theme or a given one. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // -1 is 0xffffffff, the same int as opaque white.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // An attribute that points at a colour resource is read through the resources; otherwise
        // data holds the literal colour.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource an attribute of the current theme points at, or 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        // A new theme starts empty; forcing the style makes its values win over anything already
        // set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /** The theme's secondary text colour, or the selected colour at half strength without one. */
    public static int getInactiveColor(Resources.Theme theme, int selectedColor) {
        // Keeps the RGB and sets alpha to 0x80 (128 of 255). For example, 0xff2196f3 becomes
        // 0x802196f3.
        return getColor(theme, android.R.attr.textColorSecondary, (selectedColor & 0x00ffffff) | 0x80000000);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        // The TypedArray is recycled even when getColor throws on a value that isn't a colour.
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
