/*
 * Handles a tap on a Parse push by opening MainActivity with the push's extras, plus fixed action
 * and contentTitle values. NEW_TASK is needed because a receiver's context is not an activity.
 */
package racoon.extensions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.lansaria.Seejees.MainActivity;

public class RexParseReceiver extends ParsePushBroadcastReceiver {

    @Override
    public void onPushOpen(Context context, Intent intent) {

        // Users normal custom Activity
        Intent i = new Intent(context, MainActivity.class);
        Bundle extras = intent.getExtras();
        extras.putString("action", "ParsePushBroadcastReceiver");
        extras.putString("contentTitle", "ParsePushBroadcastReceiver");

        i.putExtras(extras);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


}
