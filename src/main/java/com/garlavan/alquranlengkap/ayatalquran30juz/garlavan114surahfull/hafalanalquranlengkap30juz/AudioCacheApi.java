package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

/**
 * What AudioCacheService offers its clients.
 */
public interface AudioCacheApi {

    /**
     * Told of every state change of a cache entry.
     */
    interface StatusListener {
        /**
         * Called by AudioCacheMap after the new state is stored, outside the map's lock.
         */
        void setState(String currentFile, CacheItem.CacheState newState);
    }
}
