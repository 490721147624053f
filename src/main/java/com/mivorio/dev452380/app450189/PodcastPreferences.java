/*
 * Reads the podcast player type from the default shared preferences and turns the stored name back
 * into a PlayerType.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, from the app's default preferences. */
final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** How podcast tracks are played; STREAM unless another type is stored. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not a PlayerType name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
