/*
 * Tests RexRacoonExtension and RexConnection on a started MainActivity. App start copies
 * secondary.jar into the app's "dex" directory. Init leaves an existing copy alone, and its class
 * loader can be set on the current thread. Mute and Unmute cover five audio streams, and Reachable
 * follows whether the default network is active. RexConnection loads by GET and POST from a local
 * HTTP server, reporting LOAD_COMPLETE with the body or LOAD_FAILED, and awaitEvent polls for the
 * result.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RexRacoonExtensionTest {

    @Test
    public void initCopiesTheJarOnceAndLoadsThroughIt() throws Exception {
        MainActivity activity = TestApp.start().get();
        File jar = new File(activity.getDir("dex", 0), "secondary.jar");
        // App start has already copied the jar. Overwriting it with one byte makes any second copy
        // visible.
        assertTrue(jar.length() > 0);
        try (FileOutputStream out = new FileOutputStream(jar)) {
            out.write(1);
        }
        RexRacoonExtension.Init(activity.getIntent());
        // Still one byte, so Init did not copy over the existing jar.
        assertEquals(1, jar.length());
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        try {
            RexRacoonExtension.SetClassLoaderToCurrentThread();
            assertSame(RexRacoonExtension.loader, Thread.currentThread().getContextClassLoader());
            // The loader returns the very MainActivity class already loaded, not a second copy.
            assertSame(MainActivity.class, RexRacoonExtension.loader.loadClass(MainActivity.class.getName()));
        } finally {
            // Restores the thread's loader so later tests do not run under the plugin's loader.
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    @Test
    public void muteAndReachability() {
        MainActivity activity = TestApp.start().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int[] streams = { AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM };
        RexRacoonExtension.Mute();
        for (int s : streams) assertTrue(audio.isStreamMute(s));
        RexRacoonExtension.Unmute();
        for (int s : streams) assertFalse(audio.isStreamMute(s));

        assertTrue(RexRacoonExtension.Reachable());
        // Once the default network is marked inactive, Reachable returns false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        assertFalse(RexRacoonExtension.Reachable());
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each time,
     * because loads finish asynchronously. It returns the first event type, or -1 on timeout. That
     * type has been taken off the queue, so the caller reads id and data next.
     */
    private static int awaitEvent() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            int type = RexConnection.GetEventType();
            if (type != -1) return type;
            Thread.sleep(50);
        }
        return -1;
    }

    @Test
    public void loadsByGetAndPost() throws Exception {
        TestApp.start();
        RexConnection.Init();
        while (RexConnection.GetEventType() != -1) { RexConnection.GetEventId(); RexConnection.GetEventData(); }
        final String[] posted = new String[1];
        // Port 0 lets the system pick a free port. The handler records the request body and
        // answers with the method, a newline and "body".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = (exchange.getRequestMethod() + "\nbody").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            RexConnection.LoadGET("g", url);
            assertEquals(ConnectionEvent.LOAD_COMPLETE, awaitEvent());
            assertEquals("g", RexConnection.GetEventId());
            // The reply "GET\nbody" arrives as "GETbody", so its lines are joined without a
            // separator.
            assertEquals("GETbody", RexConnection.GetEventData());

            RexConnection.LoadPOST("p", url, "a=1&b=2");
            assertEquals(ConnectionEvent.LOAD_COMPLETE, awaitEvent());
            assertEquals("p", RexConnection.GetEventId());
            assertEquals("POSTbody", RexConnection.GetEventData());
            assertEquals("a=1&b=2", posted[0]);
        } finally {
            server.stop(0);
        }

        int closed;
        // Opening and closing a server socket yields a port with no listener, so the POST to it
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        RexConnection.LoadPOST("f", "http://127.0.0.1:" + closed + "/", "x");
        assertEquals(ConnectionEvent.LOAD_FAILED, awaitEvent());
        assertEquals("f", RexConnection.GetEventId());
        // The failure's data is read to finish taking this event off the queue; its text is not
        // checked.
        RexConnection.GetEventData();
    }
}
