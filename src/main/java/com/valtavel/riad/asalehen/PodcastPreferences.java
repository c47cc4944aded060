package com.valtavel.riad.asalehen;

import android.content.Context;

public class PodcastPreferences {

    /** Streaming is the one player this app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
