package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it with AudioCacheService under
 * that name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_ACTION_LOADED = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ACTION_FILE_NOT_FOUND = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ACTION_CANCELLED = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_ERROR = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread when the service is destroyed, read on the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // The map has no delete callback, so entries that load evicts past capacity lose their
            // files without anyone being told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.load(this, filename);
            // A load that finishes after onDestroy is not registered, and the broadcast reports it
            // cancelled.
            if (destroyed) {
                action = BROADCAST_ACTION_CANCELLED;
            }
            else {
                AudioCacheService.registerCache(filename, map);
                action = BROADCAST_ACTION_LOADED;
            }
        }
        catch (FileNotFoundException e) {
            action = BROADCAST_ACTION_FILE_NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ACTION_ERROR;
        }

        Intent broadcast = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of the
        // intent has to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag goes back to the receiver unchanged; this service does not read it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
