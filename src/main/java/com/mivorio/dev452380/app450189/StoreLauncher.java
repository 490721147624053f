/*
 * Builds ACTION_VIEW intents for a store page and starts them: first the store app's URI, and the
 * web URL only when no activity handles that URI. resolveStoreId pulls the package id out of a
 * details sublink, while both store flags and resolveUrl return fixed Play-only answers.
 */
package com.mivorio.dev452380.app450189;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app-store page: the store app's link first, the browser link when no app handles it.
 * This build goes to Google Play only, so both store flags are off.
 */
final class StoreLauncher {

    private StoreLauncher() {
    }

    static boolean isAmazon() {
        return false;
    }

    static boolean isOtherStore() {
        return false;
    }

    /** The package id of a "details?id=..." sublink, or "" when it names none. */
    static String resolveStoreId(String sublink) {
        // The id search runs before the prefix check. For "details?id=a.b&x=1" start is 8 and the
        // '&' is at 14, so it returns "a.b". For "search?q=x" it returns "".
        int start = sublink.indexOf("id=");
        if (!sublink.startsWith("details?") || start < 0) {
            return "";
        }
        int end = sublink.indexOf('&', start);
        return sublink.substring(start + 3, end < 0 ? sublink.length() : end);
    }

    /** The web address of a sublink in the other store; none there. */
    static String resolveUrl(Context ctx, String sublink) {
        return null;
    }

    static void openStore(Context ctx, String primaryUri, String fallbackUrl) {
        try {
            ctx.startActivity(viewIntent(ctx, primaryUri));
        } catch (ActivityNotFoundException e) {
            // Only an ActivityNotFoundException from the first start leads here. An exception from
            // this second start reaches the caller.
            ctx.startActivity(viewIntent(ctx, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context ctx, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
