/*
 * Tests RexNotification, whose events carry a data string (the intent's URI, or "") and an action
 * string (a JSON object of the intent's extras). Each test starts a fresh MainActivity, calls Init
 * with a HaxeObject callback, and drains the queue. The tests cover intents held before Init,
 * Parse channel changes on the installation, and local notifications. A local notification is
 * scheduled with AlarmManager, posted by RexNotificationReceiver, and delivered to the game when
 * tapped. The last test covers Parse push opens, which start MainActivity with a marker in their
 * extras.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.R;
import com.lansaria.Seejees.TestApp;
import com.parse.ParseInstallation;

import java.util.GregorianCalendar;
import java.util.List;

import org.haxe.nme.HaxeObject;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RexNotificationTest {
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @Before
    public void start() {
        app = TestApp.start();
        activity = app.get();
        RexNotification.Init(new HaxeObject());
        // Each event is read as type, data and action until GetEventType returns -1.
        while (RexNotification.GetEventType() != -1) {
            RexNotification.GetEventData();
            RexNotification.GetEventAction();
        }
    }

    private JSONObject nextNotification(String data) throws Exception {
        assertEquals(RexNotificationEvent.RECEIVE_NOTIFICATION, RexNotification.GetEventType());
        assertEquals(data, RexNotification.GetEventData());
        // The action is parsed as JSON so individual extras can be checked.
        return new JSONObject(RexNotification.GetEventAction());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void initDeliversTheLaunchIntentAndThoseBeforeIt() throws Exception {
        // With no callback, HandleNotification cannot deliver, so the gift intent is held until
        // the next Init.
        RexNotification._callback = null;
        RexNotification.HandleNotification(new Intent().setData(Uri.parse("game://gift")).putExtra("gift", "hat"));
        RexNotification.Init(new HaxeObject());
        // The launch intent comes first: it has no URI and no extras, so its data is "" and its
        // object is empty. The intent held earlier follows it.
        assertEquals(0, nextNotification("").length());
        assertEquals("hat", nextNotification("game://gift").getString("gift"));
        assertEquals(-1, RexNotification.GetEventType());
    }

    @Test
    public void channelsChangeTheInstallation() {
        RexNotification.RegisterChannels(new String[] {"news", "sales"});
        RexNotification.UnregisterChannels(new String[] {"news"});
        ShadowLooper.idleMainLooper();
        // Registering then unregistering leaves only "sales" in the installation's "channels" list
        // once the looper has run.
        List<?> channels = (List<?>) ParseInstallation.getCurrentInstallation().get("channels");
        assertTrue(channels.contains("sales"));
        assertFalse(channels.contains("news"));
    }

    @Test
    public void scheduledNotificationIsPostedAndItsTapReachesTheGame() throws Exception {
        // The arguments are month, day, year, hour, minute and second, with a zero-based month as
        // in Calendar: 0, 2, 2031, 10, 30, 0 means 2 January 2031 at 10:30:00, as the next assert
        // checks.
        RexNotification.ScheduleLocalNotification(0, 2, 2031, 10, 30, 0, "Lives", "Full again", "play");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(new GregorianCalendar(2031, 0, 2, 10, 30, 0).getTimeInMillis(), alarm.getTriggerAtMs());
        // Firing the alarm runs the receiver. A second broadcast with only contentText is also
        // sent, yet only one notification is posted.
        alarm.operation.send();
        activity.sendBroadcast(new Intent(activity, RexNotificationReceiver.class).putExtra("contentText", "no title"));
        ShadowLooper.idleMainLooper();
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Lives", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
        // Tapping is imitated by delivering the content intent to the running activity as a new
        // intent. Its extras carry the action and the title.
        app.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        JSONObject extras = nextNotification("");
        assertEquals("play", extras.getString("action"));
        assertEquals("Lives", extras.getString("contentTitle"));
    }

    @Test
    public void cancelAllCancelsAlarmsScheduledBeforeARestart() {
        RexNotification.ScheduleLocalNotification(0, 2, 2031, 10, 30, 0, "Lives", "Full again", "play");
        // Resetting notifIndex and starting a new activity imitates a relaunch.
        // CancelAllLocalNotification must still cancel the alarm scheduled before it, taking the
        // count from 2 to 0.
        RexNotification.notifIndex = 0;
        activity = TestApp.start().get();
        RexNotification.Init(new HaxeObject());
        RexNotification.ScheduleLocalNotification(0, 3, 2031, 10, 30, 0, "Gift", "Waiting", "gift");
        assertEquals(2, alarms().getScheduledAlarms().size());
        RexNotification.CancelAllLocalNotification();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void openingAParsePushStartsTheGameWithTheMarker() throws Exception {
        // A Parse open broadcast carrying com.parse.Data makes the receiver start MainActivity.
        // When that intent reaches the activity, the event's action and contentTitle are
        // "ParsePushBroadcastReceiver" and the push data is kept in the extras.
        activity.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(activity.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"hi\"}"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        app.newIntent(started);
        JSONObject extras = nextNotification("");
        assertEquals("ParsePushBroadcastReceiver", extras.getString("action"));
        assertEquals("ParsePushBroadcastReceiver", extras.getString("contentTitle"));
        assertEquals("{\"alert\":\"hi\"}", extras.getString("com.parse.Data"));
    }
}
