/*
 * Reads colours and resource ids from a context's theme through obtainStyledAttributes and
 * resolveAttribute. getThemedContext wraps a context in a theme overlay, and the colour methods
 * then read that overlay. getSecondaryColor blends an accent with the alpha of the overlay's
 * disabled secondary text.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the activity theme and of the toolbar's theme overlay. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, 0 when it does not resolve. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value. resourceId
        // is 0 when that value is a literal rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context: the foreground of its surfaces. */
    static int getForegroundColor(Context themed) {
        ColorStateList colors = getColorStateList(themed, android.R.attr.textColorPrimary);
        // When the theme defines no primary text colour, white is returned.
        return colors != null ? colors.getDefaultColor() : Color.WHITE;
    }

    /**
     * The accent as the themed context's secondary text shows when disabled: the accent with that
     * colour's alpha. Without a secondary text colour the accent itself.
     */
    static int getSecondaryColor(Context themed, int accent) {
        ColorStateList colors = getColorStateList(themed, android.R.attr.textColorSecondary);
        if (colors == null) {
            return accent;
        }
        int disabled = colors.getColorForState(new int[] { -android.R.attr.state_enabled },
                colors.getDefaultColor());
        // Alphas multiply on a 0 to 255 scale. A disabled alpha of 128 with the opaque accent
        // 0xFF112233 gives 128 * 255 / 255 = 128, so the result is 0x80112233.
        int alpha = Color.alpha(disabled) * Color.alpha(accent) / 255;
        return (alpha << 24) | (accent & 0x00FFFFFF);
    }

    /** A colour attribute of the context's theme, 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    private static ColorStateList getColorStateList(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }
}
