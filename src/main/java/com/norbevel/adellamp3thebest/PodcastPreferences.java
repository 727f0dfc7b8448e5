package com.norbevel.adellamp3thebest;

import android.content.Context;

/**
 * The player type the screens hand to AudioService, kept in the app's default preferences under
 * PLAYER_TYPE; STREAM when none is stored.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        final String name = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
