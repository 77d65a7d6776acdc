/*
 * Robolectric tests for the app's local and push notifications. Each test calls the notification
 * classes directly, then reads Robolectric's shadow alarm and notification managers to check what
 * was scheduled or posted. setUp builds and resumes the activity afresh for every test and takes
 * the shadows from its application context, and tearDown takes the activity down again. Alarms are
 * found by the tag carried as the type of the intent saved in their PendingIntent. Scheduled
 * notifications are expected under their tag with id 0, and push notifications under id 1 with no
 * tag.
 */
package jp.ne.obbelor.libs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import jp.ne.obbelor.akki.AppActivity;

import org.cocos2dx.cpp.NativeShadows.AmbRemoteNotificationNative;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private ActivityController<AppActivity> controller;
    private Context context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        context = controller.get().getApplicationContext();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Gives the first scheduled alarm whose saved intent has the tag as its MIME type, or null
     * when none has; the cancel tests use the null to prove an alarm is gone.
     */
    private ScheduledAlarm alarm(String tag) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (tag.equals(shadowOf(alarm.operation).getSavedIntent().getType())) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(String tag) {
        alarms.fireAlarm(alarm(tag));
        // Idling the main looper after firing lets the broadcast that the alarm sends be handled,
        // so the notification is posted before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int drawable(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    @Test
    public void scheduledNotificationIsShownWhenTheAlarmFires() {
        // Read before scheduling; Robolectric's clock does not move on its own here, so the
        // trigger time below can be matched exactly.
        long now = ShadowSystem.currentTimeMillis();
        AmbStatusNotification.schedule("daily", 90.6, "Come back!", true);
        AmbStatusNotification.schedule("weekly", 20, "Week", false);
        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarm("daily");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.isAllowWhileIdle());
        // A delay of 90.6 seconds is expected to become 91000 ms after now, a whole second, not
        // 90600.
        assertEquals(now + 91000, alarm.triggerAtTime);

        fire("daily");
        Notification shown = notifications.getNotification("daily", 0);
        assertEquals("Game", title(shown));
        assertEquals("Come back!", text(shown));
        assertEquals(drawable("ic_notify"), shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(Notification.DEFAULT_SOUND, shown.defaults & Notification.DEFAULT_SOUND);
        assertEquals("akki://jp.ne.obbelor.googleplay_akkichan",
                shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        // the same tag again replaces its alarm
        AmbStatusNotification.schedule("weekly", 30, "Week 2", false);
        // Only the weekly alarm is expected: the daily one has fired, and the two weekly schedules
        // share one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        fire("weekly");
        assertEquals("Week 2", text(notifications.getNotification("weekly", 0)));
        // This one was scheduled with false, so the sound bit is expected to be clear.
        assertEquals(0, notifications.getNotification("weekly", 0).defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void cancelRemovesOnlyThatTagsAlarmAndNotification() {
        // The first pass fires both alarms so each tag has a posted notification; the second pass
        // schedules them again so each also has a pending alarm for cancel to remove.
        for (int i = 0; i < 2; i++) {
            AmbStatusNotification.schedule("a", 10, "A", false);
            AmbStatusNotification.schedule("b", 10, "B", false);
            if (i == 0) {
                fire("a");
                fire("b");
            }
        }

        AmbStatusNotification.cancel("a");

        assertNull(alarm("a"));
        assertNull(notifications.getNotification("a", 0));
        assertNotNull(alarm("b"));
        assertNotNull(notifications.getNotification("b", 0));
    }

    @Test
    public void cancelAllCancelsTheAlarmsStoredInItsTable() {
        // Builds by hand the table the notification code keeps, mapping tag to alarm request code
        // at version 1, with two rows whose alarms and notifications are made here without going
        // through schedule.
        SQLiteDatabase db = context.openOrCreateDatabase("5D8EEAB5DC3048C5842BDCF96E659473.db", 0, null);
        db.execSQL("CREATE TABLE status_notification (tag TEXT NOT NULL PRIMARY KEY, request_code INTEGER NOT NULL);");
        db.setVersion(1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int code = 1; code <= 2; code++) {
            db.execSQL("INSERT INTO status_notification (tag, request_code) VALUES (?, ?);", new Object[] {"old" + code, code});
            Intent intent = new Intent(context, AmbStatusNotification.class);
            // A PendingIntent matches only with the same request code and an equal intent, so
            // cancelling these alarms needs the codes stored in the table.
            alarmManager.set(AlarmManager.RTC, 1000, PendingIntent.getBroadcast(context, code, intent, 0));
            notificationManager.notify("old" + code, 0, new Notification());
        }
        db.close();
        AmbStatusNotification.schedule("new", 10, "New", false);

        AmbStatusNotification.cancelAll();

        // Both stored alarms are expected to be cancelled, every notification cleared and the
        // table emptied, while the alarm scheduled for "new" is kept.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(alarm("new"));
        assertEquals(0, notifications.size());
        db = context.openOrCreateDatabase("5D8EEAB5DC3048C5842BDCF96E659473.db", 0, null);
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "status_notification"));
        db.close();

        // A second call, with the table now empty, is expected to leave the new alarm in place as
        // well.
        AmbStatusNotification.cancelAll();
        assertNotNull(alarm("new"));
    }

    @Test
    public void tokenGoesToNativeOnceRegistrationIsDone() {
        ReflectionHelpers.setField(FirebaseInstanceId.getInstance(), "mToken", null);
        List<String> tokens = AmbRemoteNotificationNative.tokens;
        // Cleared for the same reason: the list is static and would still hold tokens from earlier
        // tests.
        tokens.clear();

        AmbRemoteNotification.registerPushId();
        // With no token yet, nothing is expected to reach native code.
        assertTrue(tokens.isEmpty());

        String token = FirebaseInstanceId.getInstance().register();
        AmbRemoteNotification.registerPushId();
        Robolectric.setupService(AmbRemoteNotification.class).onTokenRefresh();
        // After registration, both the direct call and the token refresh are expected to pass on
        // the same token, one entry each.
        assertEquals(List.of(token, token), tokens);
    }

    @Test
    public void pushNotificationIsShownUnderIdOneAndDataOnlyIsNot() {
        AmbRemoteReceiver receiver = Robolectric.setupService(AmbRemoteReceiver.class);

        receiver.onMessageReceived(push("Event", "Starts now"));
        receiver.onMessageReceived(push("Event", "Ends soon"));
        Bundle dataOnly = new Bundle();
        dataOnly.putString("score", "10");
        receiver.onMessageReceived(new RemoteMessage(dataOnly));

        // One notification is expected: the second push replaces the first under id 1, and the
        // data-only message posts none.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(1);
        assertEquals("Event", title(shown));
        assertEquals("Ends soon", text(shown));
        assertEquals(drawable("ic_notify"), shown.getSmallIcon().getResId());
    }

    private static RemoteMessage push(String title, String body) {
        Bundle data = new Bundle();
        data.putString("notification.title", title);
        data.putString("notification.body", body);
        data.putString("notification.icon", "ic_notify");
        return new RemoteMessage(data);
    }
}
