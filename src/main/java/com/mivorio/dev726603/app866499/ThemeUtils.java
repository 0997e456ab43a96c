package com.mivorio.dev726603.app866499;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the control bar: the toolbar theme named by R.attr.toolbar_theme, the colours
 * it gives, and the dimmed colour of the controls that are off.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (for toolbar_theme, a style) the theme attribute points at; 0 when unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through the given theme (style) resource. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour a theme attribute of the context holds (a colour list gives its default). */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The primary text colour of the themed context: what reads on its toolbar. */
    public static int getTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed halfway towards the themed context's toolbar colour. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        return ColorUtils.blendARGB(getColor(themedContext, R.attr.colorPrimary), activeColor, 0.5f);
    }
}
