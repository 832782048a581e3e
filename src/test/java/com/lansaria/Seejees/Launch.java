/*
 * Runs the app once as a device launch would: MainActivity is set up through create, start and
 * resume, the main looper is drained, the device figures the activity reports are printed, and the
 * activity is then paused, stopped and destroyed.
 */
package com.lansaria.Seejees;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: the app launched as the device launches it, then closed. Run: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work that setup posted to the main thread before the figures are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Seejees started: available memory " + (long) MainActivity.GetAvailableMemory()
                + " bytes, total memory " + MainActivity.GetTotalMemory() + " kB, cache " + MainActivity.GetCacheDirectory());
        controller.pause().stop().destroy();
    }
}
