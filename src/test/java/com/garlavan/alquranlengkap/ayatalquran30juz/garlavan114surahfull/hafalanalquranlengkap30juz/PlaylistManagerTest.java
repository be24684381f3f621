/*
 * Tests the playlist manager service under Robolectric. Each test sets the shared current playlist
 * through static setters and passes an intent straight to onHandleIntent on a freshly built
 * service. It then drains the main looper and checks the newest local broadcast and the status
 * stored for the app. A receiver registered before each test collects the broadcasts into a list,
 * and run clears that list. Some steps read files that an earlier step in the same test wrote into
 * the app's files directory.
 */
package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import static com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.Audioplayer_1620718709_b52b8dc615_PlaylistManager.*;
import static com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.LoadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1620718709_b52b8dc615_PlaylistManager> PM = Audioplayer_1620718709_b52b8dc615_PlaylistManager.class;
    /**
     * Prefix shared by every extra key; a key is this prefix plus a suffix such as FILENAME or
     * STATUS.
     */
    private static final String X = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received since the last clear, in arrival order.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR})
            filter.addAction(action);
        // A filter matches only if every category on the intent is in the filter, so intents
        // carrying the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /**
     * LocalBroadcastManager delivers through a handler on the main looper, so idling it first is
     * what makes pending broadcasts appear in got.
     */
    private Intent expect(String action, LoadStatus status) {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing was broadcast, so a silent service fails here.
        Intent last = got.get(got.size() - 1);
        assertEquals(action, last.getAction());
        assertEquals(status, getStatus(app));
        if (action.equals(BROADCAST_ERROR) || action.equals(BROADCAST_PLAYLIST_NOT_LOADED))
            assertEquals(status.name(), last.getStringExtra(X + "STATUS"));
        return last;
    }

    /**
     * A new service per call keeps state held by one instance, such as a cancel, from leaking
     * between calls, and calling onHandleIntent directly runs the work on the test thread.
     */
    private Intent run(Intent intent, String action, LoadStatus status) {
        // Cleared first, so sizes and indexes checked afterwards refer only to this call.
        got.clear();
        ServiceController<Audioplayer_1620718709_b52b8dc615_PlaylistManager> controller = Robolectric.buildService(PM).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
        return expect(action, status);
    }

    /**
     * The four resource ids name parallel arrays, and SAVE_AFTER_EXPANDING makes the expand also
     * write the playlist to filename.
     */
    private Intent expandIntent(String filename) {
        return new Intent(ACTION_EXPAND, null, app, PM)
                .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1620718709_b52b8dc615_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1620718709_b52b8dc615_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1620718709_b52b8dc615_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1620718709_b52b8dc615_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", filename);
    }

    private void expandAndSave(String id, String filename) {
        // A playlist with only an id and a tag, which the expand intent then fills with tracks.
        setPlaylist(new Playlist.PlaylistExpander(id, "tag").build());
        run(expandIntent(filename), BROADCAST_PLAYLIST_SAVED, SAVED);
    }

    /**
     * Track i must match index i of all four arrays.
     */
    private void assertArrayTracks(Playlist playlist) {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audioplayer_1620718709_b52b8dc615_files);
        String[] titles = res.getStringArray(R.array.Audioplayer_1620718709_b52b8dc615_titles);
        String[] descriptions = res.getStringArray(R.array.Audioplayer_1620718709_b52b8dc615_descriptions);
        String[] types = res.getStringArray(R.array.Audioplayer_1620718709_b52b8dc615_track_types);
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track t = playlist.tracks.get(i);
            assertEquals(List.of(files[i], titles[i], descriptions[i], types[i]),
                    List.of(t.file, t.title, t.description, t.trackType));
        }
    }

    @Test
    public void expandFillsThePlaylistFromTheArraysHandsItToTheAudioServiceAndSavesIt() {
        expandAndSave("expand", "expand.json");
        // Exactly two broadcasts: first expanded, then saved.
        assertEquals(2, got.size());
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, got.get(0).getAction());
        assertEquals("expand", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertArrayTracks(getPlaylist());
        // The expanded playlist is the very object the audio service holds, not a copy.
        assertSame(getPlaylist(), AudioService.playlist);
        assertTrue(new File(app.getFilesDir(), "expand.json").exists());

        // With no current playlist the expand has nothing to fill, and the test expects
        // ERROR_EXPANDING.
        setPlaylist(null);
        run(expandIntent("none.json"), BROADCAST_ERROR, ERROR_EXPANDING);
    }

    @Test
    public void loadReadsTheSavedPlaylistAndReportsMissingUnnamedAndStaleFiles() throws Exception {
        expandAndSave("load", "load.json");
        setPlaylist(null);
        // Loading with no max age extra is expected to report FRESH.
        Intent loaded = run(createLoadIntent(app, "load.json"), BROADCAST_PLAYLIST_LOADED, FRESH);
        assertEquals("load", loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("load", getPlaylist().id);
        assertArrayTracks(getPlaylist());

        run(createLoadIntent(app, "missing.json"), BROADCAST_PLAYLIST_NOT_LOADED, NOT_FOUND);
        // The test expects an empty filename to be an error rather than NOT_FOUND.
        run(createLoadIntent(app, ""), BROADCAST_ERROR, ERROR_LOADING);

        // The pause makes the saved file at least 20 ms old, so a 10 ms limit is exceeded while
        // 60000 ms is not.
        Thread.sleep(20);
        run(createLoadIntent(app, "load.json").putExtra(X + "MAX_AGE_MILLISECS", 60_000L), BROADCAST_PLAYLIST_LOADED, FRESH);
        run(createLoadIntent(app, "load.json").putExtra(X + "MAX_AGE_MILLISECS", 10L), BROADCAST_PLAYLIST_NOT_LOADED, STALE);
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
        setPlaylist(new Playlist.PlaylistExpander("save", "tag").build());
        Intent save = new Intent(ACTION_SAVE, null, app, PM).putExtra(X + "FILENAME", "save.json");
        assertEquals("save.json", run(save, BROADCAST_PLAYLIST_SAVED, SAVED).getStringExtra(X + "FILENAME"));
        // Reads the file back separately from the service to show the written content carries the
        // id.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "save.json");
        assertEquals("save", new Playlist(loader, app).id);

        setPlaylist(null);
        run(save, BROADCAST_ERROR, ERROR_SAVING);
    }

    @Test
    public void afterACancelLoadsAndExpandsInTheSameServiceAreCancelled() {
        setPlaylist(new Playlist.PlaylistExpander("cancel", "tag").build());
        ServiceController<Audioplayer_1620718709_b52b8dc615_PlaylistManager> controller = Robolectric.buildService(PM).create();
        // The cancel reaches the same instance that then handles the load and expand, which are
        // expected to be reported as cancelled.
        controller.withIntent(new Intent(ACTION_CANCEL, null, app, PM)).startCommand(0, 1);
        controller.get().onHandleIntent(createLoadIntent(app, "cancel.json"));
        expect(BROADCAST_ERROR, CANCELLED_LOADING);
        controller.get().onHandleIntent(expandIntent("cancel.json"));
        expect(BROADCAST_ERROR, CANCELLED_EXPANDING);
        controller.destroy();
    }

    @Test
    public void busyQueriesFollowTheStoredStatus() {
        // Writes each status straight into the manager's preferences file to show the three
        // queries depend only on that stored value.
        SharedPreferences prefs = app.getSharedPreferences("com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.Audioplayer_1620718709_b52b8dc615.PlaylistManager", Context.MODE_PRIVATE);
        for (LoadStatus status : LoadStatus.values()) {
            // commit, unlike apply, completes the write before the queries run.
            prefs.edit().putString("STATUS", status.name()).commit();
            // For example, EXPANDING makes all three queries true, while SAVING makes only
            // isSavingOrExpanding true.
            assertEquals(status == EXPANDING, isExpanding(app));
            assertEquals(status == LOADING || status == EXPANDING, isLoadingOrExpanding(app));
            assertEquals(status == SAVING || status == EXPANDING, isSavingOrExpanding(app));
        }
    }
}
