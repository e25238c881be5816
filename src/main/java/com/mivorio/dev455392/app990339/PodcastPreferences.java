package com.mivorio.dev455392.app990339;

import android.content.Context;

/** The audio screens' player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Every track is streamed by AudioService, the one player the app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
