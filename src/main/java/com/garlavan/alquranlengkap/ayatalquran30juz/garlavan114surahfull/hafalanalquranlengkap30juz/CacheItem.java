package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

/**
 * The cache entry of one URI.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.READY;
    public int size;
    /**
     * Not null by default, since AudioCacheMap.save writes it with writeUTF, which cannot take
     * null.
     */
    public String filePath = "";
    /**
     * Set when the file was downloaded and cleared when it was deleted. A merge keeps entries
     * that have it.
     */
    public boolean mergeFlag;

    /**
     * The entry of a URI that is not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Cached means the merge flag is set, whatever the state. A DOWNLOADED entry without the flag
     * counts as not cached.
     */
    public boolean isCached() {
        return mergeFlag;
    }
}
