/*
 * Checks MainActivity under Robolectric: each test starts it through TestApp.start, drives
 * lifecycle calls, and reads back static flags, extension event queues, ShadowLog output and
 * shadowed system services. The tests show that pause and resume reach the ad and Flurry
 * extensions, and that destroy sets _prepareDestroy.
 */
package com.lansaria.Seejees;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

import racoon.extensions.RexFlurry;
import racoon.extensions.RexGoogleAds;
import racoon.extensions.RexRacoonExtension;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndDestroysOnce() {
        // _prepareDestroy is static and outlives a test, so it is reset before this run can set
        // it.
        MainActivity._prepareDestroy = false;
        ActivityController<MainActivity> controller = TestApp.start();
        MainActivity activity = controller.get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertSame(activity.mView, activity.getWindow().getDecorView().findFocus());
        assertNotNull(RexRacoonExtension.loader);
        controller.pause().stop().destroy();
        assertTrue(MainActivity._prepareDestroy);
    }

    @Test
    public void handsTheLifecycleOnAndDestroysOnce() {
        MainActivity._prepareDestroy = false;
        ActivityController<MainActivity> controller = TestApp.start();
        RexGoogleAds.Init();
        RexGoogleAds.AddBanner("first");
        RexFlurry.OnStartSession("key");
        // bannerEvents runs the looper and empties the queue, so each count covers only the events
        // since the previous count.
        assertEquals(1, bannerEvents());
        ShadowLog.clear();
        // Pause and resume add no banner event, while Flurry logs an end and then a new start of
        // the same session.
        controller.pause().stop().start().resume();
        assertEquals(1, bannerEvents());
        assertEquals(Arrays.asList("Session ended", "Session started: key"),
                ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).collect(Collectors.toList()));
        controller.pause().stop().destroy();
        // After destroy, a resume call queues no banner event.
        RexGoogleAds.OnResume();
        assertEquals(0, bannerEvents());

        controller = TestApp.start();
        RexGoogleAds.AddBanner("second");
        assertEquals(1, bannerEvents());
        controller.pause().stop().destroy();
        RexGoogleAds.OnResume();
        assertEquals(1, bannerEvents());
    }

    /**
     * Counts pending events: each GetEventType call takes one, and -1 means the queue is empty.
     */
    private static int bannerEvents() {
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        while (RexGoogleAds.GetEventType() != -1) n++;
        return n;
    }

    @Test
    public void reportsDeviceFigures() {
        MainActivity activity = TestApp.start().get();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 123456789L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // GetAvailableMemory returns the shadowed availMem as a double, hence the zero delta.
        assertEquals(123456789.0, MainActivity.GetAvailableMemory(), 0);
        assertTrue(MainActivity.GetTotalMemory() > 0);
        assertEquals(activity.getCacheDir().getAbsolutePath(), MainActivity.GetCacheDirectory());
        MainActivity.logHeap();
        assertTrue(ShadowLog.getLogsForTag("tag").stream().anyMatch(l -> l.msg.startsWith("debug.heap native: allocated ")));
    }

    @Test
    public void backKeepsTheGameAndExitFinishesIt() {
        MainActivity activity = TestApp.start().get();
        EditText other = new EditText(activity);
        activity.addContentView(other, new android.view.ViewGroup.LayoutParams(10, 10));
        other.requestFocus();
        // The shadow focus is moved too, so onBackPressed finds another view focused and hands
        // focus back to mView instead of finishing.
        shadowOf(activity).setCurrentFocus(other);
        activity.onBackPressed();
        assertTrue(activity.mView.isFocused());
        assertFalse(activity.isFinishing());
        MainActivity.ExitGame();
        // The finish requested by ExitGame only shows after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
