/*
 * Resolves theme attributes to colours or resource ids by reading one-element TypedArrays, each
 * recycled in a finally block. obtainTheme builds a derived theme, and getTextColor and
 * getSecondaryTextColor can then read colours from it.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and style references from themes.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The colour the context's theme gives the attribute, or -1 when it gives none.
     */
    public static int getColorAttribute(Context context, int attr)
    {
        return getColor(context.getTheme(), attr, -1);
    }

    /**
     * The resource (e.g. a style) the context's theme gives the attribute, or 0 when it gives
     * none.
     */
    public static int resolveThemeResource(Context context, int attr)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        try
        {
            // 0 is never a valid resource id, so it marks an unset attribute.
            return a.getResourceId(0, 0);
        }
        finally
        {
            // TypedArrays must be recycled so the framework can reuse them; the finally block does
            // this even when the read throws.
            a.recycle();
        }
    }

    /**
     * The context's theme with the style applied over it, as a view themed with that style sees
     * it.
     */
    public static Resources.Theme obtainTheme(Context context, int styleRes)
    {
        // The new theme starts empty and setTo copies the context's theme into it, so applyStyle
        // below leaves the context's own theme unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // With force set to true, the style's values replace attributes that the copied theme
        // already sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour, or -1 when it has none.
     */
    public static int getTextColor(Resources.Theme theme)
    {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback)
    {
        // fallback is returned when the theme sets no secondary text colour.
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * A colour state list gives its default colour.
     */
    private static int getColor(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try
        {
            return a.getColor(0, fallback);
        }
        finally
        {
            a.recycle();
        }
    }
}
