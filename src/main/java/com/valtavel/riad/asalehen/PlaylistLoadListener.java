package com.valtavel.riad.asalehen;

/** Result of a PlaylistLoadTask, delivered on the main thread. */
public interface PlaylistLoadListener {
    void onPlaylistLoaded(Object[] results);

    void onPlaylistNotLoaded();
}
