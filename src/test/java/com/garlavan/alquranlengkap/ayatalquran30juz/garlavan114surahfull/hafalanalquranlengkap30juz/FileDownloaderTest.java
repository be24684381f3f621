/*
 * Tests FileDownloader under Robolectric against a local HttpServer whose contexts each test
 * registers. run() starts the service with one request built by request(), waits until the shadow
 * shows stopSelf with that start id, and returns the received broadcast actions without their
 * common prefix. The accepts list records the Accept header of every request the server answered,
 * so a test can tell whether a request was made at all.
 */
package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz";
    /**
     * B is the prefix of every broadcast action; run() strips it to leave names such as PROGRESS.
     */
    private static final String B = P + ".FileDownloader.broadcast.", FROM = P + ".extra.FROM_URI", TO = P + ".extra.TO_PATH";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Intent> got = new ArrayList<>();
    /**
     * It is appended to on the server's handler thread while the test thread reads it, hence a
     * concurrent list.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Every controller started here, destroyed in tearDown.
     */
    private final List<ServiceController<FileDownloader>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { got.add(i); }
    };
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(B + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Starts with no contexts; serve() and the cancel test add them.
        server.start();
    }

    @After
    public void tearDown() {
        services.forEach(ServiceController::destroy);
        server.stop(0);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    @Test
    public void downloadsToFileAndIntoFolderUnderUriName() throws Exception {
        // The body is 2 << 20 = 2,097,152 bytes plus 1000, or 2,098,152 in all. The expected
        // broadcasts are DOWNLOADING, two PROGRESS and DOWNLOADED, and the first PROGRESS reports
        // 2,097,152 bytes of 2,098,152.
        byte[] body = new byte[(2 << 20) + 1000];
        new Random(4).nextBytes(body);
        // The folder "new" does not exist yet, so the download has to create it.
        File to = new File(tmp.getRoot(), "new/a.mp3");
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), run(request(serve("/a.mp3", 200, "audio/mpeg", body), to)));
        assertEquals(2 << 20, find("PROGRESS").getLongExtra(P + ".extra.PROGRESS_BYTES", -1));
        assertEquals(body.length, find("PROGRESS").getLongExtra(P + ".extra.TOTAL_BYTES", -1));
        assertEquals(to.getAbsolutePath(), find("DOWNLOADED").getStringExtra(TO));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        // The request's ACCEPT_HEADER extra was sent as the Accept header.
        assertEquals(List.of("audio/*"), accepts);

        // When TO_PATH is an existing folder, the file gets the URI's last path segment as its
        // name: surah.mp3 from /x/surah.mp3.
        File dir = tmp.newFolder("dir"), named = new File(dir, "surah.mp3");
        run(request(serve("/x/surah.mp3", 200, "audio/mpeg", body), dir));
        assertEquals(named.getAbsolutePath(), find("DOWNLOADED").getStringExtra(TO));
        assertArrayEquals(body, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void htmlAnswerAndNotFoundAreErrorsWithoutFile() throws Exception {
        File page = new File(tmp.getRoot(), "page.mp3"), missing = new File(tmp.getRoot(), "missing.mp3");
        // A 200 whose content type is listed in UNACCEPTABLE_MIME_TYPES is an error naming that
        // type. A 404 is an error naming the code. Neither leaves a file.
        assertError(run(request(serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes()), page)), "text/html");
        assertFalse(page.exists());
        assertError(run(request(serve("/missing", 404, "audio/mpeg", "gone".getBytes()), missing)), "404");
        assertFalse(missing.exists());
    }

    @Test
    public void cancelStopsRunningDownloadAndDeletesPartialFile() throws Exception {
        // The handler declares three 2 MiB chunks and sends one. It then blocks until the cancel
        // has been sent, or for 10 seconds, so the download is mid-flight when cancelled, and it
        // swallows the failure from writing to a client that hung up.
        int chunk = 2 << 20;
        CountDownLatch cancelSent = new CountDownLatch(1);
        server.createContext("/long.mp3", x -> {
            x.sendResponseHeaders(200, 3 * chunk);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[chunk]);
                out.flush();
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 * chunk]);
            } catch (IOException | InterruptedException hungUp) {
            }
        });
        String uri = url("/long.mp3");
        File to = new File(tmp.getRoot(), "long.mp3");
        ServiceController<FileDownloader> service = start(request(uri, to));
        try {
            // By the first PROGRESS, the partial file already exists.
            poll(() -> find("PROGRESS") != null);
            assertTrue(to.exists());
            // CANCEL names the URI and uses start id 2. The finally releases the server thread
            // even if an assertion fails.
            service.withIntent(new Intent(P + ".FileDownloader.action.CANCEL").putExtra(FROM, uri)).startCommand(0, 2);
        } finally {
            cancelSent.countDown();
        }
        // The request is finished when the service stops itself with id 2. The partial file must
        // then be gone, with CANCELLED reported and neither DOWNLOADED nor ERROR.
        poll(() -> shadowOf(service.get()).getStopSelfId() == 2);
        assertFalse(to.exists());
        assertNotNull(find("CANCELLED"));
        assertNull(find("DOWNLOADED"));
        assertNull(find("ERROR"));
        // A CANCEL with no URI still reports CANCELLED.
        Intent cancelAll = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class).setAction(P + ".FileDownloader.action.CANCEL");
        assertEquals(List.of("CANCELLED"), run(cancelAll)); // no extras at all
    }

    @Test
    public void existingFileIsKeptWithoutRequestAndMissingPathIsAnError() throws Exception {
        // kept already holds "old". With OVERWRITE false, the service reports DOWNLOADED at once
        // without fetching, so the content stays "old" and no Accept header is recorded.
        File kept = tmp.newFile("kept.mp3");
        Files.write(kept.toPath(), "old".getBytes());
        String uri = serve("/kept.mp3", 200, "audio/mpeg", "new".getBytes());
        assertEquals(List.of("DOWNLOADED"), run(request(uri, kept)));
        assertEquals(kept.getAbsolutePath(), find("DOWNLOADED").getStringExtra(TO));
        assertEquals("old", Files.readString(kept.toPath()));
        // A request without TO_PATH, and one with no extras at all, each end in a single ERROR.
        // start() clears got, so find() then sees the ERROR from the empty intent.
        assertEquals(List.of("ERROR"), run(request(uri, null)));
        assertEquals(List.of("ERROR"), run(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                find("ERROR").getStringExtra(P + ".extra.ERROR_MESSAGE"));
        assertTrue(accepts.isEmpty());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String serve(String path, int status, String type, byte[] body) {
        server.createContext(path, x -> {
            // String.valueOf records a missing header as "null".
            accepts.add(String.valueOf(x.getRequestHeaders().getFirst("Accept")));
            x.getResponseHeaders().set("Content-Type", type);
            // Every handler made here sends its full body whatever the status.
            x.sendResponseHeaders(status, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return url(path);
    }

    /** The extras AudioCacheService.enqueueDownload sends. */
    private static Intent request(String uri, File to) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class).putExtra(FROM, uri)
                .putExtra(P + ".extra.ACCEPT_HEADER", "audio/*").putExtra(P + ".extra.AUDIO_CACHE_FILENAME", "cache")
                .putExtra(P + ".extra.TIMESTAMP", System.currentTimeMillis()).putExtra(P + ".extra.OVERWRITE", false)
                .putStringArrayListExtra(P + ".extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        // TO_PATH is left out when to is null, for the missing-path case.
        return to == null ? i : i.putExtra(TO, to.getPath());
    }

    private ServiceController<FileDownloader> start(Intent request) {
        // Clears got so that broadcasts from earlier requests are not counted.
        got.clear();
        ServiceController<FileDownloader> s = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        services.add(s);
        return s;
    }

    /** Handles one request to its end and returns the broadcasts it made. */
    private List<String> run(Intent request) throws InterruptedException {
        FileDownloader service = start(request).get();
        // stopSelf with start id 1 marks the single request as finished.
        poll(() -> shadowOf(service).getStopSelfId() == 1);
        return got.stream().map(i -> i.getAction().substring(B.length())).collect(Collectors.toList());
    }

    private void poll(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); ; Thread.sleep(10)) {
            // The condition is read before the idle, so one idle always follows a true result and
            // flushes any broadcasts already posted before returning; the timeout is 10 seconds on
            // nanoTime.
            boolean finished = done.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (finished) return;
            assertTrue("timed out", System.nanoTime() < end);
        }
    }

    private Intent find(String action) {
        // The first broadcast with that action, or null; it does not wait.
        return got.stream().filter(i -> i.getAction().equals(B + action)).findFirst().orElse(null);
    }

    private void assertError(List<String> actions, String named) {
        // The action list is the failure message, and the error text must exist and contain named.
        assertTrue(actions.toString(), actions.contains("ERROR") && !actions.contains("DOWNLOADED"));
        String message = find("ERROR").getStringExtra(P + ".extra.ERROR_MESSAGE");
        assertTrue(message, message != null && message.contains(named));
    }
}
