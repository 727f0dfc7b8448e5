/*
 * Robolectric tests of the download cache as the screens use it: which menu entries a row offers,
 * failed, cancelled and restarted downloads, and playing from the cache. Each test serves audio
 * from a server on this machine, either HttpServer or a raw socket. It opens Audio500720 on a
 * saved playlist through LauncherTest and picks menu entries with choose. It then runs the queued
 * service intents by hand and idles the main looper before it checks the cache map, files, toasts
 * and notifications. The two latches let the slow-download test hold a response half sent until it
 * has cancelled.
 */
package com.norbevel.adellamp3thebest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * 40000 zero bytes unless a test fills them; this is every served track's body.
     */
    private final byte[] body = new byte[40000];
    private HttpServer server;
    /**
     * Opened by the /slow.mp3 handler once the first half of the body has been flushed.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds back the second half of /slow.mp3. tearDown also opens it, so a handler thread still
     * waiting can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void tearDown() {
        release.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** A server on this machine: /tone.mp3 answers the body, /slow.mp3 holds back its last bytes until released, anything else 404. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the returned base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean found = path.equals("/tone.mp3") || path.equals("/slow.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length -1 sends no body for the 404. A found path always announces all 40000 bytes,
            // even /slow.mp3, which sends them in two parts.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Bytes sent at once: 0 for a 404, 40000 for /tone.mp3, 20000 for /slow.mp3 before
                // it waits.
                final int first = path.equals("/slow.mp3") ? body.length / 2 : found ? body.length : 0;
                out.write(body, 0, first);
                if (first < body.length && found) {
                    out.flush();
                    requested.countDown();
                    // Waits at most 10 seconds, so a test that never opens the latch still lets
                    // the handler end.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, first, body.length - first);
                }
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A server on this machine that promises twice the body, sends it once and hangs up. */
    private String serveHalf() throws Exception {
        // Backlog 1: this socket serves exactly one client and is closed by the try below.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ServerSocket listening = socket; Socket client = listening.accept()) {
                final BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                while (!request.readLine().isEmpty()) {
                    // The request is read whole, so that closing sends no reset.
                }
                final OutputStream out = client.getOutputStream();
                // Announces 80000 bytes but sends 40000 before the socket closes, so the client
                // sees a body cut short.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + 2 * body.length + "\r\n\r\n").getBytes());
                out.write(body);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/half.mp3";
    }

    /** Picks a track menu entry for a row; the menu's group is the action. */
    private static void choose(Audio500720 activity, int row, int group) {
        // The menu item's id carries the row index and its group carries the action.
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** The row's download, cancel and remove entries. */
    private static List<String> cacheEntries(Audio500720 activity, int row) {
        // retainAll keeps the menu's own order, so the assertions check both which cache entries
        // appear and their order.
        final List<String> entries = TrackMenuTest.entries(activity, row);
        entries.retainAll(List.of(activity.getString(R.string.audio_context_menu_download_and_play),
                activity.getString(R.string.audio_context_menu_download),
                activity.getString(R.string.audio_context_menu_cancel_download), activity.getString(R.string.audio_context_menu_delete)));
        return entries;
    }

    @Test
    public void aRemoteTrackRowOffersTheCacheEntriesThatFitItsState() throws Exception {
        // Row 0 is a normal remote file, row 1 the slow one, row 2 a remote address typed as a
        // stream, and row 3 a local asset name.
        final String base = serve();
        final Audio500720 activity = LauncherTest.openWithTracks(Audio500720.class, new String[]{"", "", "stream", ""},
                base + "tone.mp3", base + "slow.mp3", base + "live", "tone_a.wav");
        assertEquals(List.of(activity.getString(R.string.audio_context_menu_download_and_play),
                activity.getString(R.string.audio_context_menu_download)), cacheEntries(activity, 0));
        TrackMenuTest.choose(activity, 0, R.string.audio_context_menu_download);
        assertEquals(List.of(activity.getString(R.string.audio_context_menu_delete)), cacheEntries(activity, 0));

        // The download is queued, and not run.
        choose(activity, 1, 12);
        assertEquals(List.of(activity.getString(R.string.audio_context_menu_cancel_download)), cacheEntries(activity, 1));
        // Neither the stream row nor the local row gets any cache entry.
        assertEquals(List.of(), cacheEntries(activity, 2));
        assertEquals(List.of(), cacheEntries(activity, 3));
    }

    @Test
    public void aFailedDownloadReportsTheErrorAndLeavesNoFile() throws Exception {
        // Two kinds of failure: an HTTP 404, and a body that ends before its announced length.
        final String missing = serve() + "missing.mp3";
        final String half = serveHalf();
        final Audio500720 activity = LauncherTest.openWithTracks(Audio500720.class, null, missing, half);
        choose(activity, 0, 12);
        LauncherTest.runStartedServices();
        assertEquals("HTTP 404 for " + missing, ShadowToast.getTextOfLatestToast());
        choose(activity, 1, 12);
        LauncherTest.runStartedServices();
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Both failures end in the ERROR state with no partial file left at the cache path.
        for (String url : new String[]{missing, half}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getState(url));
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getPath(url)).exists());
        }
    }

    @Test
    public void theSavedCacheIsLoadedAfterARestartAndItsFileCanBeDeleted() throws Exception {
        final String base = serve();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LauncherTest.bindAudioService();
        final AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // Uses its own cache file, kept apart from the screens' audio_cache.dat.
        first.selectCache("audio_cache_restart.dat");
        first.downloadFile(base + "tone.mp3");
        LauncherTest.runStartedServices();
        final String path = first.getItemPath(base + "tone.mp3");

        // A new process: no cache map is registered any more.
        AudioCacheService.registerCacheMap("audio_cache_restart.dat", null);
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectCache("audio_cache_restart.dat");
        LauncherTest.runStartedServices();
        assertTrue(cache.isCached(base + "tone.mp3"));
        assertEquals(path, cache.getItemPath(base + "tone.mp3"));

        // AsyncTask work then runs inline, so the delete is done before the looper idles and
        // before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(cache.deleteFile(base + "tone.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(base + "tone.mp3"));
    }

    @Test
    public void aTrackDownloadedToPlayPlaysFromTheCacheAndAFileThatCannotGoIsReported() throws Exception {
        // Fixed random bytes make the comparison prove the file holds the served data and not just
        // zeros.
        new java.util.Random(7).nextBytes(body);
        final String url = serve() + "tone.mp3";
        final List<DataSource> played = new ArrayList<>();
        // Records every data source given to MediaPlayer and reports a length of 125000 ms for
        // each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(125000, 0);
        });
        final Audio500720 activity = LauncherTest.openWithTracks(Audio500720.class, null, url);
        choose(activity, 0, 11);
        LauncherTest.runStartedServices();
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(url));
        final String path = cache.getPath(url);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));

        assertEquals(AudioService.PlaybackState.Playing, LauncherTest.audioService.getState());
        // The last source played is the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));

        // A directory with a file in it stands where the download was, so it cannot be deleted.
        assertTrue(new File(path).delete() && new File(path).mkdir() && new File(path, "kept").createNewFile());
        // Inline AsyncTask execution again, so the failed delete is reported before the toast
        // check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        choose(activity, 0, 19);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_delete_file, path), ShadowToast.getTextOfLatestToast());
        // A delete that fails leaves the entry counted as cached.
        assertTrue(cache.isCached(url));
    }

    @Test
    public void aCachedTrackDownloadedToPlayPlaysAtOnce() throws Exception {
        final String url = serve() + "tone.mp3";
        final Audio500720 activity = LauncherTest.openWithTracks(Audio500720.class, null, url);
        final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The track is downloaded in full first, so the later choice finds it in the cache.
        choose(activity, 0, 12);
        LauncherTest.runStartedServices();
        final String path = AudioCacheService.getCacheMap("audio_cache.dat").getPath(url);
        final List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(125000, 0);
        });
        choose(activity, 0, 11);
        LauncherTest.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, LauncherTest.audioService.getState());
        // One source only, the cached path: nothing was streamed from the URL, and no download
        // notification is left behind.
        assertEquals(List.of(DataSource.toDataSource(path)), played);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aDownloadWithNoStorageLeavesNoNotification() throws Exception {
        final Audio500720 activity = LauncherTest.openWithTracks(Audio500720.class, null, serve() + "tone.mp3");
        // Storage goes unmounted after the screen has opened and before the download is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 0, 12);
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aDownloadCancelledFromItsMenuEndsQuietlyAndLeavesNoFile() throws Exception {
        final String url = serve() + "slow.mp3";
        final Audio500720 activity = LauncherTest.openWithTracks(Audio500720.class, null, url);
        final Application app = RuntimeEnvironment.getApplication();
        choose(activity, 0, 12);
        // The download request is taken from the queue by hand, so it can run on a real worker
        // thread instead of through runStartedServices.
        final Intent request = shadowOf(app).getNextStartedService();
        // The download runs on the downloader's own worker thread, as Android runs it.
        final ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // IntentService keeps its looper in a private field; its thread is the worker, which the
        // test joins later.
        final java.lang.reflect.Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        final Thread worker = ((Looper) looper.get(downloader.get())).getThread();
        // Returns once the server has flushed half the body, which means the download is under
        // way.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(activity.getString(R.string.status_downloading), shadowOf(notifications)
                .getNotification(R.id.audio_download_notification).extras.getString(Notification.EXTRA_TITLE));

        choose(activity, 0, 13);
        // A cancel for everything, with no extras, follows it.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2)
                .withIntent(new Intent("com.norbevel.adellamp3thebest.FileDownloader.action.CANCEL")).startCommand(0, 3).destroy();
        // Opening the latch lets the blocked read go on, so the worker can see the cancel and
        // stop.
        release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheService.getCacheMap("audio_cache.dat").getState(url));
        // The request's TO_PATH extra names the target file, and no partial file may remain there.
        assertFalse(new File(request.getStringExtra("com.norbevel.adellamp3thebest.extra.TO_PATH")).exists());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }
}
