// Stand-in for Parse's push receiver: the broadcast sent when a push is opened reaches onPushOpen.
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ParsePushBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_OPEN.equals(intent.getAction()))
            onPushOpen(context, intent);
    }

    protected abstract void onPushOpen(Context context, Intent intent);
}
