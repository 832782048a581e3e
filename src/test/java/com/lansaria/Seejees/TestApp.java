package com.lansaria.Seejees;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the device does, then does the host's part: the game view holds the focus. */
public final class TestApp {

    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).setCurrentFocus(controller.get().mView);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
