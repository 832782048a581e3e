/*
 * Shows a status-bar notification when a broadcast carries a non-empty contentTitle extra, and
 * does nothing otherwise. Tapping the notification relaunches MainActivity as the launcher entry,
 * carrying the action and contentTitle extras. The notifIndex extra picks both the notification ID
 * and the tap intent's request code, so each index keeps its own notification and its own tap
 * intent.
 */
package racoon.extensions;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.R;

public class RexNotificationReceiver extends BroadcastReceiver {

    /**
     * Offset added to notifIndex so tap intents for different indexes get different request codes;
     * e.g. notifIndex 3 gives request code 1621.
     */
    static int rexRequestCode = 1618;


    @Override
    public void onReceive( Context context, Intent intent )
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        Bundle extras = intent.getExtras();

        if (extras != null && extras.getString("contentTitle") != null && !extras.getString("contentTitle").equals(""))
        {
            Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
            // A receiver's context is not an activity, so NEW_TASK is needed to start one;
            // CLEAR_TOP reuses an existing MainActivity in that task by clearing the activities
            // above it.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.putExtra("action",extras.getString("action"));
            notificationIntent.putExtra("contentTitle",extras.getString("contentTitle"));
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
            // request code, so a repeat notification for one index opens with the newest title and
            // action.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), RexNotificationReceiver.rexRequestCode+ extras.getInt("notifIndex", 0), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder( context )
                    .setContentTitle(extras.getString("contentTitle"))
                    .setContentText(extras.getString("contentText"))
                    .setContentIntent(pendingIntent)
                    .setTicker(extras.getString("contentText"))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification);

            // A missing notifIndex reads as 0; posting again with the same index replaces the
            // earlier notification.
            notificationManager.notify(extras.getInt("notifIndex"), builder.build());

        }

    }

}
