/*
 * Checks AssetController's file work in the app's files folder: copying from the app's assets,
 * fetching an asset over HTTP, removing it, free space, old ad cleanup, and the shared local ad
 * server that serves those files, plus two Utils helpers. Controller and view are rebuilt for each
 * test, but the server and port are static in AdController and outlive a test.
 */
package com.belvabex.sdk.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.util.Utils;
import com.belvabex.sdk.view.AdView;
import com.belvabex.server.AdServerStandIn;
import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AssetControllerTest {

    private MainActivity activity;
    private AdView view;
    private AssetController assets;
    private File files;

    @Before
    public void setUp() {
        activity = TestApp.start().get();
        view = new AdView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(1, 1));
        assets = new AssetController(view, activity);
        files = activity.getFilesDir();
    }

    /**
     * Returns true once the shared port has moved above afterPort and the shared server is
     * running, polling up to 500 times at 20 ms with the main looper idled each time.
     */
    private static boolean serverUp(int afterPort) throws InterruptedException {
        // The start tasks already queued run first, so none of them starts the server after a stop.
        CountDownLatch queuedStartsDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queuedStartsDone::countDown);
        queuedStartsDone.await();
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (AdController.mPort > afterPort && AdController.mAdHttpServer != null && AdController.mAdHttpServer.isAlive()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void copiesFetchesAndRemovesAssets() throws Exception {
        // The asset secondary.jar is copied byte for byte to lib/copy.jar under the files folder.
        assets.copyTextFromJarIntoAssetDir("lib/copy.jar", "secondary.jar");
        try (InputStream in = activity.getAssets().open("secondary.jar")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(files, "lib/copy.jar").toPath()));
        }

        AdServerStandIn server = new AdServerStandIn();
        server.start();
        // The fetch runs on its own thread and is joined before the server stops.
        Thread fetch = new Thread(() -> assets.addAsset("a/ad.html", server.getBaseUrl() + "/mobile/api/getAd.htm?tag=shoes"));
        try {
            fetch.start();
            fetch.join();
        } finally {
            server.stop();
        }
        assertTrue(new String(Files.readAllBytes(new File(files, "a/ad.html").toPath())).contains("Ad: shoes"));
        // The page hears of the new asset only when the main looper runs, so the script call is
        // posted rather than made at once.
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        ShadowLooper.idleMainLooper();
        assertEquals("OrmmaAdController.addedAsset('a/ad.html' )", shadowOf(view).getLastEvaluatedJavascript());

        assets.removeAsset("a/ad.html");
        assertFalse(new File(files, "a/ad.html").exists());
        ShadowLooper.idleMainLooper();
        assertEquals("OrmmaAdController.assetRemoved('a/ad.html' )", shadowOf(view).getLastEvaluatedJavascript());

        File outside = new File(files.getParentFile(), "keep.txt");
        Files.write(outside.toPath(), new byte[] {1});
        // A path that climbs out of the files folder is neither removed nor opened for writing.
        assets.removeAsset("../keep.txt");
        assertTrue(outside.exists());
        assertThrows(FileNotFoundException.class, () -> assets.getAssetOutputString("../keep.txt"));
    }

    @Test
    public void freeSpaceAndOldAds() {
        ShadowStatFs.registerStats(files, 100, 10, 10);
        // Free space is available blocks times block size: 10 blocks give 10 × BLOCK_SIZE.
        assertEquals(10 * ShadowStatFs.BLOCK_SIZE, assets.cacheRemaining());
        ShadowStatFs.registerStats(files, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        // With MAX_VALUE blocks the product would pass the int range, and the result comes back as
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, assets.cacheRemaining());

        // loadData creates the ad folder; deleteOldAds removes it whole.
        view.loadData("<p>old</p>".getBytes());
        assertTrue(new File(files, "ad").isDirectory());
        assets.deleteOldAds();
        assertFalse(new File(files, "ad").exists());
    }

    @Test
    public void servesTheAdFolderFromTheNextFreePort() throws Exception {
        // Any start counts here, since the port only has to exceed 0.
        assertTrue(serverUp(0));
        int port = AdController.mPort;
        AdController.mAdHttpServer.stop();
        // The old port is held on the loopback, so the start that a new AdView triggers must pick
        // a higher free port.
        try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            new AdView(activity);
            assertTrue(serverUp(port));
        }

        view.loadData("<p>served</p>".getBytes());
        String url = shadowOf(view).getLastLoadedUrl();
        // The creative URL starts with the new server's base URL, and the server returns its
        // content.
        assertTrue(url.startsWith(AdController.mAdHttpServer.getBaseUrl() + "/ad/"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("<p>served</p>"));
        }
        // With false the content is still written and served from the returned URL.
        String plain = assets.writeToDiskWrap(new ByteArrayInputStream("<p>plain</p>".getBytes()), "plain.html", false, null, null, null);
        try (InputStream in = new URL(plain).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("<p>plain</p>"));
        }
    }

    @Test
    public void utils() {
        // The well-known SHA-1 digest of abc in lowercase hex; null hashes to an empty string.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.sha1("abc"));
        assertEquals("", Utils.sha1(null));
        // An intent to a declared activity resolves; an unknown action does not.
        assertTrue(Utils.deviceCanHandleIntent(activity, new Intent(activity, EbzFullscreenActivity.class)));
        assertFalse(Utils.deviceCanHandleIntent(activity, new Intent("com.example.NO_SUCH_ACTION")));
    }
}
