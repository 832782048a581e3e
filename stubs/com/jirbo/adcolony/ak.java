// Stand-in for AdColony's entry point (shrunk name): no network. Ads exist only in zones that a
// test's or run's own putAd call fills; configure announces the configured zone's availability
// to the availability listeners, posted to the main looper; b() pauses and a(Activity) resumes.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ak {

    private static final Map<String, Integer> ads = new HashMap<>();
    private static final Set<String> zones = new HashSet<>();
    static final List<au> availabilityListeners = new ArrayList<>();
    static final List<am> rewardListeners = new ArrayList<>();
    static boolean paused;

    public static void putAd(String zoneId, int reward) {
        ads.put(zoneId, reward);
    }

    public static void a(Activity activity, String options, String appId, String zoneIds) {
        zones.clear();
        if (appId == null || appId.isEmpty() || zoneIds == null) {
            return;
        }
        zones.add(zoneIds);
        post(() -> {
            for (au listener : availabilityListeners) {
                listener.onAdColonyAdAvailabilityChange(hasAd(zoneIds), zoneIds);
            }
        });
    }

    public static void a(au listener) {
        if (!availabilityListeners.contains(listener)) {
            availabilityListeners.add(listener);
        }
    }

    public static void a(am listener) {
        if (!rewardListeners.contains(listener)) {
            rewardListeners.add(listener);
        }
    }

    public static void b() {
        paused = true;
    }

    public static void a(Activity activity) {
        paused = false;
    }

    static boolean hasAd(String zoneId) {
        return zones.contains(zoneId) && ads.containsKey(zoneId);
    }

    static int reward(String zoneId) {
        Integer reward = ads.get(zoneId);
        return reward == null ? 0 : reward;
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
