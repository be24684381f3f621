/*
 * Keeps a record of downloaded audio files in an AudioCacheMap, starts downloads through
 * FileDownloader, and saves and loads that record through the AudioCacheSaver and AudioCacheLoader
 * services, passing every outcome on to the app as local broadcasts. Requests arrive as intents in
 * onStartCommand or as calls on the bound instance, and results come back through the four
 * receivers registered in onCreate. The current map is held in audioCache and is also registered
 * by file name in the static cacheMaps registry. savingFileName and loadingFileName hold the save
 * or load in flight, and a load asked for during a save waits in queuedLoadName. downloadingSet
 * and activeTaskCount keep the foreground notification up until the last download ends, and at
 * that point a changed cache is saved.
 */
package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods of this class, including the wrappers further down, act on whatever map
 * audioCache points at when they are called. After onDestroy sets it to null, they return empty
 * values or false instead of throwing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate and used by every receiver registration and broadcast helper, so all of
     * these broadcasts stay inside the app's process. It is null until onCreate runs.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file whose save is in flight, or "" when there is none. startSave drops a second save
     * of the same name, and AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file whose load is in flight, or "" when there is none. startLoad drops a repeat
     * request for it, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act
     * only on this name.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight. The set is created on first use and set back to null
     * whenever its last key is removed, so null and empty mean the same thing.
     */
    private Set<String> downloadingSet;
    /**
     * Raised once for each foreground notification that enqueueDownload posts, and lowered by each
     * finished, cancelled or failed download. When it reaches zero it is clamped there, a changed
     * cache is saved and the notification is removed.
     */
    private int activeTaskCount;

    /**
     * Name of the cache file that audioCache belongs to. While it is "", startSave returns at
     * once, so saveCurrentCache and a SAVE_CACHE request without a FILENAME do nothing.
     */
    String currentFileName = "";
    /**
     * Load asked for while a save was running. The saver receiver starts it once that save reports
     * SAVED, CANCELLED or ERROR.
     */
    private String queuedLoadName = "";
    /**
     * needsSave compares these two values. With a change at 5000 and a save confirmed at 4000, the
     * cache is dirty; once a later SAVED broadcast stores 6000, it is clean again. lastSaveTime is
     * stamped when the SAVED broadcast arrives, not when the save starts.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Static registry of cache maps keyed by file name, shared by every instance in the process
     * and read through getCacheMap. It is created lazily as a ConcurrentHashMap, which accepts no
     * null keys or values, so registerCache removes an entry rather than storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity given to every AudioCacheMap this service creates, in the field initializer, in
     * onCreate and in switchToFile.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handed to each map this service builds or adopts. Deletions that the map reports through
     * onDelete come back as a DELETED broadcast on success, or as an ERROR broadcast carrying the
     * unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    private AudioCacheApi.StatusListener externalListener;

    /**
     * Attached to every map this service makes current. Any state change marks the cache dirty
     * through lastChangeTime, is rebroadcast as STATUS_CHANGE with the state's enum name, and is
     * passed to externalListener if one is set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void setState(String currentFile, CacheItem.CacheState newState) {

            // Stamped first, so needsSave treats the cache as dirty from this change on, whatever
            // the listeners then do.
            lastChangeTime = System.currentTimeMillis();

            // The STATUS extra carries the state constant's name() as a plain string, so a READY
            // state arrives as "READY". FILE carries the first argument exactly as it was given.
            Intent intent = new Intent();
            intent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.STATUS", newState.name());
            intent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILE", currentFile);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null)
                externalListener.setState(currentFile, newState);
        }
    };

    /**
     * Declared after deleteCallback, so that field is already set when this initializer runs. The
     * map gets its statusCallback only in onCreate.
     */
    AudioCacheMap audioCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched before any receiver is registered below, because every registration goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the one used in getNotificationBuilder, because
        // on Android O and later a notification posted to a channel that was never created is not
        // shown. The channel has low importance, is hidden on the lock screen, and uses no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map. A new one is made here only if the
        // field is null or holds the AudioCacheMap.EMPTY sentinel.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY)
            audioCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        // Without this, item state changes would neither mark the cache dirty nor be rebroadcast
        // as STATUS_CHANGE.
        audioCache.statusCallback = statusCallback;

        // Each receiver is registered once per instance. onDestroy unregisters it and nulls the
        // field, which is the state these null checks test for.
        if (downloaderReceiver == null) {

            // One receiver handles all five downloader actions and picks its branch by action. An
            // intent matches only if each category it carries is in the filter, and DEFAULT is the
            // one category listed here.
            IntentFilter downloaderFilter = new IntentFilter("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {

            // Saver results for every file arrive here. AudioCacheSaverReceiver filters them by
            // savingFileName, which starts as "" to mean no save is in flight.
            IntentFilter saverFilter = new IntentFilter("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            // Loader results arrive here. LOADED and FILE_NOT_FOUND may belong to a
            // merge-and-delete load rather than to loadingFileName, and AudioCacheLoaderReceiver
            // sorts the two cases apart.
            IntentFilter loaderFilter = new IntentFilter("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            // Results from AudioCacheUpdater, for downloads that FileDownloaderReceiver forwarded
            // because they were tagged with another cache file.
            IntentFilter updaterFilter = new IntentFilter("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches one request per intent, chosen by its action. The intent and its action are read
     * without a null check, so every caller must send both. START_NOT_STICKY means the system does
     * not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.action.START")) {

        }
        else if (action.equals("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFileName; if both are empty,
            // startSave returns without doing anything. Without ONLY_IF_CHANGED, the save runs
            // even when needsSave is false.
            String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || needsSave())
                saveCache(filename);
        }
        else if (action.equals("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback as SAVE_CACHE. A name that is still empty is ignored by
            // startLoad, and queuing it during a save leaves queuedLoadName as "", which is the
            // same as nothing queued.
            String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                else
                    filename = "";
            }
            // A load asked for while a save runs waits for that save to end.
            if (savingFileName != null && savingFileName.length() > 0)
                queuedLoadName = filename;
            else
                startLoad(filename);
        }
        else if (action.equals("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI comes back as null, which enqueueDownload rejects. The
            // AUTOPLAY_INTENT PendingIntent rides along on the download and is sent when the
            // download finishes with autoplay set.
            String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.action.DELETE")) {
            // deleteCached returns false for unknown or empty keys, and that result is dropped
            // here, so no broadcast tells the sender.
            String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI");
            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again after all clients had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every download shares this one notification id, so a second download replaces the
     * notification on screen but still adds one to activeTaskCount. The matching decrements are in
     * the receivers.
     */
    private void showForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when a change came after the last confirmed save. With
     * currentFileName set to "", startSave drops the request.
     */
    private void saveCurrentCache() {
        if (needsSave())
            saveCache(currentFileName);
    }

    /**
     * Unlike saveCurrentCache, this ignores needsSave and always hands the current map to
     * startSave.
     */
    final void saveCache(String filename) {
        startSave(filename, audioCache);
    }

    /**
     * Rejects an empty name, a null map, or the name already being saved. The map is registered
     * under the name before the saver starts, so getCacheMap can find it by that name. A save for
     * a different name while one is running replaces savingFileName, and only the newest name's
     * result is then handled by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0)
            return;
        if (map == null || filename.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME", filename);
        savingFileName = filename;
        // ContextCompat.startForegroundService calls startService below Android O and
        // startForegroundService from O on. On those versions, the started service must then move
        // itself to the foreground.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Rejects an empty name or the load already in flight. A different name replaces
     * loadingFileName, so only the newest load's CANCELLED, FILE_NOT_FOUND and ERROR results are
     * handled. Loads are started with plain startService, unlike saves.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() == 0)
            return;

        if (filename.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);

        // A queued load for this same name is now running, so the queue entry is cleared.
        if (filename.equals(queuedLoadName))
            queuedLoadName = "";
    }

    /**
     * For example, registerCache("b", map) stores the map under "b", and registerCache("b", null)
     * removes "b". Empty names are ignored, and the registry is created on the first call.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Makes the map registered for filename the current one and sets currentFileName last. The
     * outgoing map is not saved here, nor is it removed from cacheMaps. With merge set, the
     * incoming map takes the outgoing map's entries through mergeFrom, unless both are the same
     * object.
     */
    final void switchToFile(String filename, boolean merge) {

        AudioCacheMap newCache = getCacheMap(filename);
        // No map is registered for this file yet:
        // start with an empty one and load the file from storage.
        if (newCache == null) {
            audioCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            audioCache.statusCallback = statusCallback;
            registerCache(filename, audioCache);
            startLoad(filename);
        }
        // Reuse the registered map, optionally merging the current entries into it.
        else {
            // Callbacks are reattached because a map taken from the static registry may have had
            // them cleared by an earlier instance's onDestroy.
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            if (merge && audioCache != null && newCache != audioCache)
                newCache.mergeFrom(audioCache);
            audioCache = newCache;
        }
        // Set only after the swap, so currentFileName always names the map now held in audioCache.
        currentFileName = filename;
    }

    /**
     * For example, lastChangeTime 5000 and lastSaveTime 0 gives true. Both are 0 at start, which
     * gives false, so a fresh cache is not saved until something changes.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet ignores a duplicate add, so a key marked twice needs only one removal.
     */
    private void markDownloading(String key) {
        if (downloadingSet == null)
            downloadingSet = new ArraySet<String>();
        downloadingSet.add(key);
    }

    /**
     * Null-safe on both the set and the key, which lets enqueueDownload call it before it checks
     * fromUri.
     */
    final boolean isDownloading(String key) {
        return downloadingSet != null
                && key != null
                && downloadingSet.contains(key);
    }

    /**
     * A plain download: an existing cached file is reused, and nothing plays when the download
     * finishes.
     */
    public final boolean requestDownload(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and then shared. Each caller changes the content text or progress on the same
     * builder, and values set earlier, such as progress, stay on it until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true if the key is already downloading, if a copy on disk is reused, or if a
     * download was started. Returns false for an empty key, a missing map, or no network. The
     * foreground notification is posted only for a started download, which ends its task.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before the argument checks, so a key already in flight returns true without
        // posting another notification or counting another task.
        if (isDownloading(fromUri))
            return true;

        // An empty key, or a service whose map is gone, ends here with nothing changed.
        if (audioCache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // Reuse needs overwrite off, the map to report the key as cached, and the file to still
        // exist. A cached entry whose file is gone falls through and is downloaded again.
        if (!overwrite
                && audioCache.isCached(fromUri)) {

            String filePath = audioCache.getFilePath(fromUri);

            if (new File(filePath).exists()) {
                // The key is set back to READY before ALREADY_IN_CACHE is sent with the existing
                // path.
                audioCache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }

        // Tested after the reuse check, so cached files are still returned while offline. When
        // offline, nothing in the map changes.
        if (!NetworkChecker.isOnline())
            return false;

        // QUEUED is set before the directory and the path are prepared.
        audioCache.setState(fromUri, CacheItem.CacheState.QUEUED);

        // Creates the map's directory along with any missing parent directories. A directory that
        // already exists is left as it is.
        File fileDirectory = new File(audioCache.getDirectory());
        fileDirectory.mkdirs();

        // The path is stored in the map first and then read back through getFilePath for TO_PATH,
        // so the downloader writes to the place the map expects.
        String localFilePath = audioCache.buildFilePath(fromUri);
        audioCache.setPath(fromUri, localFilePath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TO_PATH", audioCache.getFilePath(fromUri));
        downloadIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of downloader broadcasts with
        // currentFileName. That tells it whether a result belongs to this map or must be forwarded
        // to AudioCacheUpdater.
        downloadIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.OVERWRITE", false);

        ArrayList<String> unexpectedMIMETypes = new ArrayList<String>();
        unexpectedMIMETypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.UNACCEPTABLE_MIME_TYPES", unexpectedMIMETypes);

        // Posted before the downloader starts, and this call also counts the task in
        // activeTaskCount.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // Progress and results of this download return as the FileDownloader broadcasts handled by
        // FileDownloaderReceiver.
        startService(downloadIntent);

        // Marked last. From here on, a repeat request for this key returns true at the top.
        markDownloading(fromUri);

        return true;
    }

    /**
     * Returns false, with no effect, for a missing map, an empty key, or an entry that is not
     * cached. An entry without a path still returns true but changes nothing. The merge
     * flag is cleared only after the file is actually gone.
     */
    public final boolean deleteCached(String fromUri) {
        if (audioCache == null || fromUri == null || fromUri.length() == 0 || !audioCache.isCached(fromUri))
            return false;

        // Delete the local file in the background;
        // the item is reset to READY once the deletion succeeds.
        String filePath = audioCache.getFilePath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            File localFile = new File(filePath);
            if (localFile.exists()) {
                // The callback runs after the background deletion ends, when audioCache may be
                // another map or null, so it updates the map the file was deleted from.
                final AudioCacheMap map = audioCache;
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {

                        // On failure, the state and merge flag stay as they were, and the error
                        // broadcast names the path.
                        if (success) {
                            map.setMergeFlag(fromUri, false);
                            map.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, filePath);
                        }
                        else {
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                deleteTask.execute(filePath);
            }
            else {
                // If the file doesn't exist, set state back to READY.
                audioCache.setMergeFlag(fromUri, false);
                audioCache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    // AudioCacheMap wrapper methods

    public final String getCacheDirectory(){
        // Returns "" rather than null once onDestroy has cleared audioCache.
        if (audioCache != null)
            return audioCache.getDirectory();
        return "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() rather than null when no map is set.
        if (audioCache != null)
            return audioCache.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (audioCache != null)
            return audioCache.isTracked(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (audioCache != null)
            return audioCache.isCached(fromUri);
        return false;
    }

    public final void setMergeFlag(String fromUri, boolean newValue) {
        if (audioCache != null)
            audioCache.setMergeFlag(fromUri, newValue);
    }

    public final void setSize(String fromUri, int newSize) {
        if (audioCache != null)
            audioCache.setSize(fromUri, newSize);
    }

    public final void setState(String fromUri, CacheItem.CacheState newState) {
        if (audioCache != null)
            audioCache.setState(fromUri, newState);
    }

    public final void setSizeAndState(String fromUri, int newSize, CacheItem.CacheState newState) {
        if (audioCache != null)
            audioCache.setSizeAndState(fromUri, newSize, newState);
    }

    public final String getFilePath(String fromUri) {
        if (audioCache != null)
            return audioCache.getFilePath(fromUri);
        return "";
    }

    public final String getFileName(String fromUri) {
        if (audioCache != null)
            return audioCache.getFileName(fromUri);
        return "";
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file. SAVED
     * autoplays if asked to and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each end
     * the task only when the key is still in downloadingSet. CANCELLED and ERROR send no broadcast
     * of their own.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.KEY");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                String filePath = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUTOPLAY", false);
                // Autoplay happens here rather than in FileDownloaderReceiver, which skips it for
                // forwarded downloads. A PendingIntent that has been cancelled is skipped.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A key that is no longer in flight, for example one already removed by
                // FileDownloaderReceiver on DOWNLOADED, is still reported here but does not lower
                // activeTaskCount a second time.
                if (isDownloading(fromUri)) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(fromUri);
                        if (downloadingSet.isEmpty())
                            downloadingSet = null;
                    }
                    broadcastDownloaded(fromUri, filePath);
                    // Clamped at zero. When the last task ends, a changed cache is saved under
                    // currentFileName before the foreground notification is removed.
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, filePath);
                }
            }
            else if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.KEY");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                // Results for keys that are not in flight are dropped, so a second report for the
                // same key cannot lower activeTaskCount twice.
                if (!isDownloading(fromUri))
                    return;
                if (downloadingSet != null) {
                    downloadingSet.remove(fromUri);
                    if (downloadingSet.isEmpty())
                        downloadingSet = null;
                }
                activeTaskCount--;
                if (activeTaskCount <= 0) {
                    activeTaskCount = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
            else if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.KEY");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                if (!isDownloading(fromUri))
                    return;
                if (downloadingSet != null) {
                    downloadingSet.remove(fromUri);
                    if (downloadingSet.isEmpty())
                        downloadingSet = null;
                }
                activeTaskCount--;
                if (activeTaskCount <= 0) {
                    activeTaskCount = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Receivers are unregistered first, so no result arrives during teardown. savingFileName is
     * reset before saveCurrentCache, so a save of the same file that is still in flight does not
     * block this final one, although neither result is received any more.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        // The map can outlive this instance in the static cacheMaps registry, so its callbacks are
        // cleared. switchToFile reattaches them when the map is reused.
        if (audioCache != null) {
            audioCache.statusCallback = null;
            audioCache.deleteCallback = null;
        }
        // From here on, every wrapper method returns its empty default.
        audioCache = null;
        super.onDestroy();
    }

    /**
     * Accepts a result only when its FILENAME equals savingFileName. All three outcomes clear
     * savingFileName and start any queued load. Only SAVED stamps lastSaveTime, so after CANCELLED
     * or ERROR the cache stays dirty and the next saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFileName = "";
                if (queuedLoadName != null && queuedLoadName.length() > 0) {
                    startLoad(queuedLoadName);
                    // startLoad clears the queue only when it actually starts a load. This line
                    // also drops the entry when startLoad returned early, for example because that
                    // file was already loading.
                    queuedLoadName = "";
                }
            }
            else if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // broadcastCancelled is shared with the loader receiver, and its FILENAME tells
                // listeners which file it concerns.
                broadcastCancelled(filename);
                savingFileName = "";
                if (queuedLoadName != null && queuedLoadName.length() > 0) {
                    startLoad(queuedLoadName);
                    queuedLoadName = "";
                }
            }
            else if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // Sends the generic error with an empty FILE, so the name of the failed file is
                // not passed on.
                broadcastError();
                savingFileName = "";
                if (queuedLoadName != null && queuedLoadName.length() > 0) {
                    startLoad(queuedLoadName);
                    queuedLoadName = "";
                }
            }
        }
    }

    /**
     * LOADED comes in two kinds. A normal load of currentFileName makes that file's registered map
     * current through switchToFile, while a normal load of another name only clears
     * loadingFileName when it matches. A MERGE_AND_DELETE load of a different file that has a
     * registered map folds the current entries into that map, adopts the map under
     * currentFileName, and retires the old file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.MERGE_AND_DELETE", false);
                boolean currentEvent = !mergeAndDelete;

                // For example, with currentFileName "a" and a merge load of "b" whose map B is
                // registered: B takes the current map's entries, becomes audioCache and is
                // registered under "a". File "b" is deleted, notfound_b is recorded, "b" leaves
                // the registry, and LOADED is sent for "b". With no map under "b", or with "b"
                // equal to "a", nothing happens.
                if (!currentEvent) {
                    boolean isMerged = false;
                    if (filename == null || filename.length() == 0 || filename.equals(currentFileName))
                        isMerged = false;
                    else {
                        AudioCacheMap existingCache = getCacheMap(filename);
                        if (existingCache == null)
                            isMerged = false;
                        else {
                            if (existingCache != null) {
                                existingCache.deleteCallback = deleteCallback;
                                existingCache.statusCallback = statusCallback;
                                if (existingCache != audioCache && audioCache != null)
                                    existingCache.mergeFrom(audioCache);
                                audioCache = existingCache;
                                // Lets getCacheMap(currentFileName) return the merged map from now
                                // on.
                                registerCache(currentFileName, audioCache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, so only a cache file stored there is deleted, and the
                            // deletion's outcome is not reported.
                            File oldFile = getFileStreamPath(filename);
                            final String oldFilePath = oldFile.getAbsolutePath();
                            if (oldFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean success) {
                                    }
                                });
                                deleteTask.execute(oldFilePath);
                            }
                            // Recorded whether or not the file existed, so the notfound_ flag for
                            // this name is set after every merge.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            isMerged = true;
                        }
                    }
                    if (isMerged) {
                        // Marking the cache dirty lets the next saveCurrentCache write the merged
                        // entries.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFileName)) {
                    // The loaded file is the current one. switchToFile adopts its registered map
                    // and, unless it is the same object, merges in whatever the previous map held.
                    // The cache is then marked dirty so the result is saved later.
                    switchToFile(filename, true);
                    if (filename.equals(queuedLoadName))
                        queuedLoadName = "";

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
                else if (filename.equals(loadingFileName))
                    loadingFileName = "";
            }
            else if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Results for any other name, or with no name, are ignored.
                String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;

                broadcastCancelled(filename);

                loadingFileName = "";
            }
            else if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.MERGE_AND_DELETE", false);
                boolean currentEvent = !mergeAndDelete;
                // A merge-and-delete load only records that the file is missing.
                if (!currentEvent) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename == null || !filename.equals(loadingFileName))
                    return;

                // A missing file for the current load is reported with the same generic error,
                // with an empty FILE, that a loader ERROR sends.
                broadcastError();

                loadingFileName = "";
            }
            else if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.MERGE_AND_DELETE", false);
                boolean currentEvent = !mergeAndDelete;
                // Errors of a merge-and-delete load are dropped without a broadcast and, unlike
                // FILE_NOT_FOUND, without a notfound_ record.
                if (!currentEvent)
                    return;

                if (filename == null || !filename.equals(loadingFileName))
                    return;

                broadcastError();

                loadingFileName = "";
            }
        }
    }

    /**
     * Relays FileDownloader events into the current map. currentEvent is true when the download's
     * AUDIO_CACHE_FILENAME equals currentFileName; otherwise each branch still acts when the
     * current map tracks the key. Each action is tested in a separate if block, and only one can
     * match.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            String filename = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUDIO_CACHE_FILENAME");
            boolean currentEvent = filename != null && filename.equals(currentFileName);

            if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                // Also marks keys that this instance did not enqueue, without counting a task. The
                // event is passed on as the AudioCache DOWNLOADING broadcast with its path.
                if (currentEvent || audioCache.isTracked(fromUri)) {
                    String filePath = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TO_PATH");
                    audioCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markDownloading(fromUri);

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory("android.intent.category.DEFAULT");
                    newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }

            if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                String filePath = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TO_PATH");
                // A download made for another cache file, with a file tag and a path, is
                // forwarded to AudioCacheUpdater below. It is reported, and autoplays, when the
                // updater is done, so not here as well.
                boolean forwarded = !currentEvent && filename != null && !filename.isEmpty() && filePath != null && !filePath.isEmpty();

                // For example, take currentFileName "b" and a download tagged "a" that has a path:
                // currentEvent is false and forwarded is true. If the map tracks the key, it is
                // set to DOWNLOADED here with no autoplay and no DOWNLOADED broadcast, and the
                // updater reports it later.
                if (currentEvent || audioCache.isTracked(fromUri)) {

                    // The merge flag set here is the one deleteCached clears once the local file
                    // is gone.
                    audioCache.setMergeFlag(fromUri, true);
                    audioCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = !forwarded && intent.getBooleanExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key leaves downloadingSet, because isDownloading would
                    // return false afterwards and the task would not be counted down.
                    boolean isDownloading = currentEvent || isDownloading(fromUri);

                    if (downloadingSet != null) {
                        downloadingSet.remove(fromUri);
                        if (downloadingSet.isEmpty())
                            downloadingSet = null;
                    }
                    if (!forwarded)
                        broadcastDownloaded(fromUri, filePath);
                    if (isDownloading) {
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // A download made for another cache file is recorded
                // in that file's map by the AudioCacheUpdater service.
                if (forwarded) {
                    // The downloader tagged this download with an earlier cache file.
                    // AudioCacheUpdater records it in that file's map and reports back through
                    // AudioCacheUpdaterReceiver. Events with no file tag or no path are dropped.
                    Intent updaterIntent = new Intent("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // All downloader extras are copied first, and then three extras are set
                    // explicitly on top, so those values win over the copied ones.
                    if (intent != null)
                        updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.PATH", filePath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            // For example, TO_PATH "/data/audio/001.mp3" shows "001.mp3". A path with only
            // backslashes is split at the last backslash, and one with neither is shown whole.
            // Missing byte counts default to 0.
            if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                if (currentEvent || audioCache.isTracked(fromUri)) {
                    long progressBytes = intent.getLongExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TO_PATH");
                    String displayName = "";
                    if (filepath != null) {
                        int lastSlash = filepath.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = filepath.lastIndexOf('\\');
                        if (lastSlash >= 0)
                            displayName = filepath.substring(lastSlash + 1);
                        else
                            displayName = filepath;
                    }

                    // Notifying with the foreground notification's id updates that notification in
                    // place rather than adding another. The progress set here stays on the shared
                    // builder.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                if (currentEvent || audioCache.isTracked(fromUri)) {

                    // A cancelled download sends no AudioCache broadcast of its own; only its
                    // state changes to CANCELLED.
                    audioCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    // The task is counted down when the download is current or still marked.
                    // Clamping at zero keeps extra decrements from going negative.
                    if (currentEvent || isDownloading(fromUri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty())
                                downloadingSet = null;
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                if (currentEvent || audioCache.isTracked(fromUri)) {

                    // The state is set to ERROR before any error broadcast goes out.
                    audioCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.ERROR_MESSAGE");
                    // A downloader message goes out as ERROR_MESSAGE, with the URI in FILE.
                    // Without one, the plain error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(fromUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }

                    if (currentEvent || isDownloading(fromUri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty())
                                downloadingSet = null;
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every AudioCache broadcast below goes through the local manager with the DEFAULT category,
     * so only receivers registered in this process with a matching filter get it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.DOWNLOADED");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI", fromUri);
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI", fromUri);
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Sent both for a normal load and for a merge-and-delete load; FILENAME is the name of the
     * loaded file.
     */
    final void broadcastLoaded(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.LOADED");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Sent only from the saver receiver, after SAVED for the file in savingFileName.
     */
    final void broadcastSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.SAVED");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.CANCELLED");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.DELETED");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI", fromUri);
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorFor, but with an empty FILE and no ERROR_MESSAGE
     * extra, so a receiver can tell a general failure from one tied to a key.
     */
    final void broadcastError() {
        Intent newIntent = new Intent();
        newIntent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.ERROR");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILE", "");
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Used for failed deletions and for downloader messages. Here FILE holds the item key, not a
     * cache file name.
     */
    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.AudioCache.broadcast.ERROR");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.ERROR_MESSAGE", errorMessage);
        newIntent.putExtra("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Records a missing cache file in the private "AudioCacheService" preferences under
     * "notfound_" plus the name, for example "notfound_b" for "b". A null or empty name writes
     * nothing, and apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
}
