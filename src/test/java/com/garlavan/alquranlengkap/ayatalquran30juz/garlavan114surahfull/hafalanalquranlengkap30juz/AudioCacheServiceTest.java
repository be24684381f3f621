/*
 * Runs the audio cache service under Robolectric against a local HTTP server that answers every
 * path with the same short body, or with a 404 under /missing/. Each test starts the service
 * through a ServiceController, feeds it more start commands, and then stands in for Android: it
 * pulls queued helper-service intents off the application shadow and calls their onHandleIntent
 * directly (run, drain). Results are read from the local broadcasts that the recorder collects,
 * from the service's cache map, and from files on disk. The controllers, startId and got fields
 * are shared by the helper methods, and each test gets them fresh because JUnit makes a new
 * instance per test.
 */
package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import static com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix with a trailing dot; every action, broadcast and extra name below is built by
     * appending to it.
     */
    private static final String P = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.";
    private static final String TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";
    /**
     * Fixed response body. Every downloaded file is compared byte for byte against it, and
     * cached() writes it to fake a finished download.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every started service, including the helpers that run() creates, so that tearDown can
     * destroy them all.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * start() always uses start id 1, so send() and the direct onStartCommand calls pre-increment
     * this counter to keep the ids distinct.
     */
    private int startId = 1;
    /**
     * Broadcasts in arrival order; find() searches this list.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path under /missing/ gets a 404, where -1 tells HttpServer to send no body;
            // every other path gets a 200 with AUDIO.
            boolean missing = exchange.getRequestURI().getPath().startsWith("/missing/");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : AUDIO.length);
            if (!missing)
                exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Listens for every broadcast action the tests look for.
        for (String action : new String[] {"DOWNLOADED", "ERROR", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // A filter must list every category an intent carries, so adding CATEGORY_DEFAULT lets
        // intents that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Destroys the controllers newest first, the reverse of the order in which they were
        // created.
        for (int n = controllers.size() - 1; n >= 0; n--)
            controllers.get(n).destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Stops the server with no delay.
        server.stop(0);
    }

    @Test
    public void downloadOfTwoUrisCachesBothAutoplaysAndA404IsAnError() throws Exception {
        // Only the first download asks for autoplay, with a PendingIntent that broadcasts
        // test.PLAY, so that broadcast is expected exactly once.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String a = url("j1a.mp3"), b = url("j1b.mp3"), missing = url("missing/j1c.mp3");
        AudioCacheService s = start(download(a).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        send(download(b));
        // The three downloads are queued on one service: two good URIs and one that will get a
        // 404.
        send(download(missing));
        // Runs only the first queued helper. With the others still queued, the service should be
        // in the foreground with a notification; after drain() has run the rest, the foreground
        // must be stopped.
        run(next());
        idle();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertFalse(shadowOf(s).isForegroundStopped());
        drain();
        assertTrue(shadowOf(s).isForegroundStopped());
        for (String uri : new String[] {a, b}) {
            // Each path comes from the file's DOWNLOADED broadcast, and the file must sit directly
            // in the service's cache directory.
            File file = new File(find("DOWNLOADED", "FROM_URI", uri).getStringExtra(TO_PATH));
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals(new File(s.getCacheDirectory()).getAbsoluteFile(), file.getParentFile().getAbsoluteFile());
            assertEquals(DOWNLOADED, s.getCacheItem(uri).state);
            assertTrue(s.isCached(uri));
        }
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
        // The failed download is reported as ERROR keyed by the FILE extra, not FROM_URI, and its
        // message contains the status code.
        assertTrue(find("ERROR", "FILE", missing).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(ERROR, s.getCacheItem(missing).state);
    }

    @Test
    public void downloadOfACachedUriIsAlreadyInCache() throws Exception {
        // cached() fakes a finished download, so a DOWNLOAD of the same URI must answer
        // ALREADY_IN_CACHE with the same path, leave the item READY, queue no helper and leave the
        // service out of the foreground.
        AudioCacheService s = start(action("START"));
        String uri = url("j2.mp3"), path = cached(s, uri);
        send(download(uri));
        assertEquals(path, find("ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(TO_PATH));
        assertEquals(READY, s.getCacheItem(uri).state);
        assertNull(next());
        assertTrue(shadowOf(s).getLastForegroundNotification() == null || shadowOf(s).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItemEvenIfTheServiceStopsMeanwhile() throws Exception {
        AudioCacheService s = start(action("START"));
        String uri = url("j3.mp3"), path = cached(s, uri);
        // The map is kept in a local because the service is destroyed before the checks run.
        AudioCacheMap map = s.audioCache;
        // DELETE goes straight to onStartCommand with start id 2, and the service is destroyed at
        // once. The file must still be deleted, and the item left READY but no longer cached.
        s.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        controllers.remove(0).destroy();
        assertEquals(path, find("DELETED", "FROM_URI", uri).getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertEquals(READY, map.getItem(uri).state);
        assertFalse(map.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackAndALoadSentDuringTheSaveWaitsForIt() throws Exception {
        String name = "j4.cache", uri = url("j4.mp3");
        AudioCacheService s = start(action("START"));
        String path = cached(s, uri);
        // SAVE and LOAD of the same name are sent back to back, but only the saver helper may be
        // queued at first.
        send(action("SAVE_CACHE").putExtra(FILENAME, name));
        send(action("LOAD_CACHE").putExtra(FILENAME, name));
        Intent save = next();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(next());
        run(save);
        // Nothing is queued right after the saver runs; the loader shows up only after the main
        // looper idles and SAVED has been broadcast.
        assertNull(next());
        idle();
        find("SAVED", "FILENAME", name);
        Intent load = next();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals(name, load.getStringExtra(FILENAME));

        // Null is registered under the name before a second service switches to it. The LOADED
        // broadcast and the path checks that follow show that fresh reads the saved file.
        AudioCacheService.registerCache(name, null);
        AudioCacheService fresh = start(action("START"));
        fresh.switchToFile(name, false);
        drain();
        find("LOADED", "FILENAME", name);
        assertTrue(fresh.isCached(uri));
        assertEquals(path, fresh.getFilePath(uri));
        assertEquals(DOWNLOADED, fresh.getCacheItem(uri).state);

        // s loaded name while it was not its current file; once switched to it, it loads it again.
        controllers.remove(2).destroy(); // fresh, so that only s answers
        // Cleared so that the next find() can only match the LOADED from this reload.
        got.clear();
        s.switchToFile(name, false);
        // This LOAD_CACHE has no FILENAME extra, yet the expected LOADED names the file, so the
        // load falls back to the file that was just switched to.
        s.onStartCommand(action("LOAD_CACHE"), 0, ++startId);
        drain();
        find("LOADED", "FILENAME", name);
    }

    @Test
    public void loadOfANameWithNoFileIsAnError() throws Exception {
        // A load of a name with no saved file should end in an ERROR whose FILE extra is empty.
        start(action("LOAD_CACHE").putExtra(FILENAME, "j5.none"));
        drain();
        find("ERROR", "FILE", "");
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInTheFirstFile() throws Exception {
        String first = "j6.first", uri = url("j6.mp3");
        // Both maps are registered up front with capacity 8 and no deletion listener, so the test
        // can check firstMap directly.
        AudioCacheMap firstMap = new AudioCacheMap(8, null);
        AudioCacheService.registerCache(first, firstMap);
        AudioCacheService.registerCache("j6.second", new AudioCacheMap(8, null));
        AudioCacheService s = start(action("START"));
        s.switchToFile(first, false);
        send(download(uri));
        // The download was queued while first was current, and the switch to second happens before
        // it completes. The result must still land in firstMap, be saved to first's file (a new
        // map loads it back), and be untracked by the service, which is now on second.
        s.switchToFile("j6.second", false);
        drain();
        String path = find("DOWNLOADED", "FROM_URI", uri).getStringExtra(TO_PATH);
        assertEquals(DOWNLOADED, firstMap.getItem(uri).state);
        assertTrue(firstMap.isCached(uri));
        assertEquals(path, firstMap.getFilePath(uri));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(app, first);
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertFalse(s.isTracked(uri));

        // A key that the second file tracks too is reported, and autoplays, once.
        String both = url("j6b.mp3");
        // Marks the URI as QUEUED in the second map, which is current at this point. The URI is
        // then downloaded while first is current, with autoplay, and the service switches back to
        // second.
        s.setState(both, QUEUED);
        s.switchToFile(first, false);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY6"), PendingIntent.FLAG_IMMUTABLE);
        s.onStartCommand(download(both).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, ++startId);
        s.switchToFile("j6.second", false);
        drain();
        find("DOWNLOADED", "FROM_URI", both);
        assertEquals(DOWNLOADED, s.getCacheItem(both).state);
        // Counts every broadcast that names the URI, so a second report for the other map would
        // fail here; test.PLAY6 must fire only once as well.
        assertEquals(1, got.stream().filter(i -> both.equals(i.getStringExtra(P + "extra.FROM_URI"))).count());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY6".equals(i.getAction())).count());
    }

    @Test
    public void mergeAndDeleteLoadMergesAnotherFileIntoTheCurrentMap() throws Exception {
        String other = "j7.other", x = url("j7x.mp3"), y = url("j7y.mp3");
        // otherMap holds x with its merge flag set and is saved to its own file, while y is only
        // QUEUED in the current map.
        AudioCacheMap otherMap = new AudioCacheMap(8, null);
        otherMap.setPath(x, "/j7/x.mp3");
        otherMap.setMergeFlag(x, true);
        otherMap.save(app, other);
        AudioCacheService.registerCache("j7.current", new AudioCacheMap(8, null));
        AudioCacheService s = start(action("START"));
        s.switchToFile("j7.current", false);
        s.setState(y, QUEUED);
        // Runs the loader directly with MERGE_AND_DELETE. x must be merged with its path, y keeps
        // its state, the registry keeps the same current map object and drops other, other's file
        // is removed, and a notfound_ preference for it is set.
        run(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, other).putExtra(P + "extra.MERGE_AND_DELETE", true));
        find("LOADED", "FILENAME", other);
        assertTrue(s.isCached(x));
        assertEquals("/j7/x.mp3", s.getFilePath(x));
        assertEquals(QUEUED, s.getCacheItem(y).state);
        assertSame(s.audioCache, AudioCacheService.getCacheMap("j7.current"));
        assertNull(AudioCacheService.getCacheMap(other));
        // Polls for up to 10 seconds rather than checking once for the file to disappear.
        await(() -> !app.getFileStreamPath(other).exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + other, false));
    }

    @Test
    public void boundClientGetsTheServiceWhichAnswersForADownloadedUri() throws Exception {
        String uri = url("j8.mp3");
        AudioCacheService s = start(download(uri));
        drain();
        String path = find("DOWNLOADED", "FROM_URI", uri).getStringExtra(TO_PATH);
        // The binder returned by onBind is a ServiceBinder, and getService hands back the service
        // itself, which then answers for the downloaded URI.
        AudioCacheService client = (AudioCacheService) ((ServiceBinder<?>) s.onBind(new Intent(app, AudioCacheService.class))).getService();
        assertEquals(DOWNLOADED, client.getCacheItem(uri).state);
        assertTrue(client.isCached(uri));
        assertEquals(path, client.getFilePath(uri));
    }

    @Test
    public void mapMergesGivesUniqueNamesAndEvictsTheLeastRecentlyUsed() throws Exception {
        // Checks AudioCacheMap on its own, with no service.
        AudioCacheMap a = new AudioCacheMap(8, null), b = new AudioCacheMap(8, null);
        a.setPath("k", "/a/k");
        a.setPath("l", "/a/l");
        b.setPath("k", "/b/k");
        b.setMergeFlag("k", true);
        b.setPath("l", "/b/l");
        b.setPath("m", "/b/m");
        // For key k, present in both maps, b's entry wins because b flagged it for merge, while a
        // keeps its own l. m, found only in b, is added.
        a.mergeFrom(b);
        assertEquals("/b/k", a.getFilePath("k"));
        assertTrue(a.isCached("k"));
        assertEquals("/a/l", a.getFilePath("l"));
        assertEquals("/b/m", a.getFilePath("m"));

        // The first built path is the URI's last path segment inside the map's directory. Once
        // that file exists, and once second has been given to key n, each build must pick a new
        // name. The three names are all different and all keep .mp3, and once the URI itself owns
        // third, building again returns third.
        String uri = "http://127.0.0.1/rules.mp3", first = a.buildFilePath(uri);
        assertEquals(a.getDirectory() + "/rules.mp3", first);
        new File(first).getParentFile().mkdirs();
        Files.write(new File(first).toPath(), AUDIO);
        String second = a.buildFilePath(uri);
        a.setPath("n", second);
        String third = a.buildFilePath(uri);
        assertEquals(3, new HashSet<>(List.of(first, second, third)).size());
        assertTrue(third.endsWith(".mp3"));
        a.setPath(uri, third);
        assertEquals(third, a.buildFilePath(uri));

        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion. getItem("old") makes old the
        // most recently used entry, so adding new evicts lru, deletes its file and reports "lru
        // <path> true".
        AudioCacheMap c = new AudioCacheMap(2, (fromUri, toPath, ok) -> deleted.add(fromUri + " " + toPath + " " + ok));
        c.setPath("old", "");
        c.setPath("lru", first);
        c.getItem("old");
        c.setPath("new", "");
        assertTrue(c.isTracked("old") && c.isTracked("new"));
        assertFalse(c.isTracked("lru"));
        assertFalse(new File(first).exists());
        assertEquals(List.of("lru " + first + " true"), deleted);
    }

    private String url(String path) {
        // Absolute URL on the port that the local server picked.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private Intent action(String name) {
        return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + name);
    }

    private Intent download(String uri) {
        return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    private AudioCacheService start(Intent intent) {
        // Builds, creates and starts the service with start id 1, and records its controller for
        // tearDown.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller.get();
    }

    private void send(Intent intent) {
        // Targets the newest controller, so it must be called before run() adds helper
        // controllers.
        controllers.get(controllers.size() - 1).withIntent(intent).startCommand(0, ++startId);
    }

    private String cached(AudioCacheService s, String uri) throws IOException {
        // Fakes a finished download. It writes AUDIO at the path the map builds, records the path,
        // the merge flag and the DOWNLOADED state, and returns the path.
        String path = s.audioCache.buildFilePath(uri);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), AUDIO);
        s.audioCache.setPath(uri, path);
        s.audioCache.setMergeFlag(uri, true);
        s.audioCache.setState(uri, DOWNLOADED);
        return path;
    }

    /** Plays Android: creates the helper service that an intent names and hands it the intent. */
    private void run(Intent intent) throws Exception {
        // The helper class comes from the intent's component and must be a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        // getDeclaredMethod finds only methods declared on that exact class, so each helper must
        // declare onHandleIntent itself.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
    }

    private void drain() throws Exception {
        // Idles first so that posted work queues its helpers. It then runs helpers one at a time,
        // idling after each, until none are left; helpers queued by a finished helper run too.
        idle();
        for (Intent intent; (intent = next()) != null; idle())
            run(intent);
    }

    private Intent next() {
        // Pops the next started-service intent off the shadow, or returns null when there is none.
        return shadowOf(app).getNextStartedService();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Checks every 10 ms for up to 10 seconds and idles the main looper between checks so that
        // posted work and broadcasts are delivered; it fails with "timed out".
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private Intent find(String action, String extra, String value) throws InterruptedException {
        // The one-element array lets the lambda hand back its match: the first recorded broadcast
        // with the action whose string extra equals value.
        Intent[] hit = {null};
        await(() -> (hit[0] = got.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast." + action)
                && value.equals(i.getStringExtra(P + "extra." + extra))).findFirst().orElse(null)) != null);
        return hit[0];
    }
}
