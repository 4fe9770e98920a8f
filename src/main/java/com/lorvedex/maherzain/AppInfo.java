package com.lorvedex.maherzain;

import android.content.Context;

/** The app's name and accent colour, for texts and tints that speak of the app itself. */
public final class AppInfo {
    /**
     * Static helpers only; never instantiated.
     */
    private AppInfo() {
    }

    /**
     * The colour is read from the given context's theme, so a themed context may give another
     * colour.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** The app's title; the accent colour is the one the screen tints with, not part of the text. */
    public static String getTitle(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
