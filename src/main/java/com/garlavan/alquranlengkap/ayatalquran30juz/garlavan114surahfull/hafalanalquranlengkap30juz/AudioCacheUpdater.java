package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the map and file of a cache file that is not AudioCacheService's current
 * one. Started in the foreground, so it posts its own notification at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_ACTION_SAVED = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ACTION_CANCELLED = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_ERROR = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.KEY";
    private static final String EXTRA_PATH = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.PATH";

    /**
     * Set on the main thread when the service is destroyed, read on the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ACTION_ERROR;
        try {
            // A registered map is used in place of the file, so its entries in memory are not
            // replaced by an older file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // No delete callback: entries this map evicts lose their files without notice.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    map.load(this, filename);
                }
                catch (FileNotFoundException e) {
                    // No file yet: the download starts an empty map.
                }
            }
            // Path and flag are set before the state, so a status listener, if the map has one,
            // sees the entry already complete.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            // The flag makes the entry count as cached, so a later merge keeps it.
            map.setMergeFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Saved before it is registered. When the save fails, a newly loaded map stays
            // unregistered, while a map that was registered keeps the change in memory.
            map.save(this, filename);
            AudioCacheService.registerCache(filename, map);
            // A destroyed service still saved the entry, yet reports CANCELLED.
            action = destroyed ? BROADCAST_ACTION_CANCELLED : BROADCAST_ACTION_SAVED;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra that came in goes out again, KEY among them.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
