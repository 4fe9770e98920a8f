package com.lorvedex.maherzain;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    static final String PREF_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // Defaults to STREAM; a stored name matching no constant throws IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
