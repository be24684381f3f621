package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

/**
 * The app's audio player is not part of this code. These are only the static hooks that the
 * playlist manager calls: they keep the playlist that the player is to use.
 */
public final class AudioService {

    /**
     * volatile, so a playlist set on one thread is seen by readers on other threads.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
