/*
 * Reads the stored player type from private preferences, STREAM when unset; valueOf throws on a
 * stored name that matches no constant.
 */
package com.pelvitia.app;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.example.app.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
