package com.norbevel.adellamp3thebest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private final byte[] body = new byte[40000];
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** A server on this machine: /tone.mp3 answers the body, anything else 404. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void downloadCachesTheFileAndAFailedOneLeavesNone() throws Exception {
        new java.util.Random(7).nextBytes(body);
        final String base = serve();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LauncherTest.bindAudioService();
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectCache("audio_cache_test.dat");

        assertTrue(cache.downloadFile(base + "tone.mp3"));
        LauncherTest.runStartedServices();
        assertTrue(cache.isCached(base + "tone.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(base + "tone.mp3").state);
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getItemPath(base + "tone.mp3")).toPath()));

        assertTrue(cache.downloadFile(base + "missing.mp3"));
        LauncherTest.runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "missing.mp3").state);
        assertFalse(cache.isCached(base + "missing.mp3"));
        assertFalse(new File(cache.getItemPath(base + "missing.mp3")).exists());
    }

    @Test
    public void theSavedCacheIsLoadedAfterARestartAndItsFileCanBeDeleted() throws Exception {
        final String base = serve();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LauncherTest.bindAudioService();
        final AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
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

        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(cache.deleteFile(base + "tone.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(base + "tone.mp3"));
    }
}
