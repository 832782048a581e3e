// Stand-in for Parse analytics: records each app open it is told of (there is no server).
package com.parse;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParseAnalytics {

    public static final List<Intent> appOpens = new CopyOnWriteArrayList<Intent>();

    public static void trackAppOpened(Intent intent) {
        appOpens.add(intent);
    }
}
