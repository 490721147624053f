/*
 * Reads the application's theme resource and its label from ApplicationInfo on each call and keeps
 * nothing, so the two methods can be called in any order.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;

/** The app's own name and theme, for texts such as the "listening to" share line. */
final class AppInfo {

    private AppInfo() {
    }

    /** The application's theme resource; a screen keeps it and hands it back to getAppName. */
    static int getDefaultTheme(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The application label. The theme token does not change it. */
    static String getAppName(Context context, int theme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
