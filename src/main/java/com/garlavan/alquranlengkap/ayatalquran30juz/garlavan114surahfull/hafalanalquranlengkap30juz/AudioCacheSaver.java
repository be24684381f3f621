package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that private file. Started
 * in the foreground, so it posts its own notification at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_ACTION_SAVED = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ACTION_CANCELLED = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_ERROR = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME";

    /**
     * Set on the main thread when the service is destroyed, read on the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made in onCreate, before the first intent is handled, since a service started with
        // startForegroundService must call startForeground soon after it starts.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map that AudioCacheService has registered under filename is saved.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result both when no map is registered and when the save throws.
        String action = BROADCAST_ACTION_ERROR;
        if (map != null) {
            try {
                map.save(this, filename);
                // A save that finishes after onDestroy has been written, yet it is reported
                // CANCELLED.
                action = destroyed ? BROADCAST_ACTION_CANCELLED : BROADCAST_ACTION_SAVED;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification of the cache helpers that run in the foreground, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        // The channel id must match the channel AudioCacheService creates. On Android 8 and later,
        // a notification on a channel that does not exist is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
