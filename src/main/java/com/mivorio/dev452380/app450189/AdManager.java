/*
 * Keeps the screens' ad area out of view: loadContentAd sets the given layout to GONE and refresh
 * does nothing. The class holds no state, so its calls need no order.
 */
package com.mivorio.dev452380.app450189;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: there is no ad network here. It loads and shows no ads and makes
 * no network calls; it only hides the screens' ad area.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would fill the ad area; the stand-in hides it. */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        // A null layout is skipped, so screens without an ad area can call this too.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would start a new ad session when a screen comes back; the stand-in has none. */
    static void refresh() {
    }
}
