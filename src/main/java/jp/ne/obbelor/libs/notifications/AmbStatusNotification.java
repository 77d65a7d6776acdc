/*
 * Schedules local notifications keyed by a string tag and shows them when the alarm fires.
 * schedule packs the title, body, icon name and sound flag into a broadcast intent aimed at this
 * receiver and hands it to AlarmManager; onReceive rebuilds the notification from those extras and
 * posts it under the same tag. cancel rebuilds the matching intent to drop the pending alarm and
 * removes any notification already shown. cancelAll instead walks tag and request-code rows in a
 * private SQLite table and clears each.
 */
package jp.ne.obbelor.libs.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Calendar;

import jp.ne.obbelor.libs.AmbHelper;

import org.cocos2dx.lib.Cocos2dxHelper;

public final class AmbStatusNotification extends BroadcastReceiver {

    public static void schedule(String tag, double delay, String body, boolean hasSound) {

        final Activity activity = Cocos2dxHelper.getActivity();

        final Context context = activity.getApplicationContext();

        final Intent intent = new Intent(context, AmbStatusNotification.class);
        // PendingIntent matching compares the intent type but not its extras, so using the tag as
        // the type is what keeps each tag's alarm separate while all of them share request code 0.
        intent.setType(tag);
        intent.putExtra("tag", tag);
        // The notification title is always the application's label.
        intent.putExtra("title", activity.getResources().getString(activity.getApplicationInfo().labelRes));
        intent.putExtra("body", body);
        intent.putExtra("icon", "ic_notify");
        intent.putExtra("is_sound", hasSound);

        // With FLAG_UPDATE_CURRENT, scheduling an existing tag again updates that PendingIntent's
        // extras, and AlarmManager replaces the earlier alarm set with it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Delay is in seconds and rounded, so 2.6 becomes 3 seconds and 0.4 becomes 0, firing at
        // once.
        calendar.add(Calendar.SECOND, (int) Math.round(delay));
        final long datetime = calendar.getTimeInMillis();

        final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC_WAKEUP wakes a sleeping device, and on Doze-capable versions the exact-while-idle
            // variant is used to fire at the requested time.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, datetime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, datetime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, datetime, pendingIntent);
        }
    }

    public static void cancel(String tag) {

        final Activity activity = Cocos2dxHelper.getActivity();

        final Context context = activity.getApplicationContext();

        final Intent intent = new Intent(context, AmbStatusNotification.class);
        // Must mirror schedule's intent (same component, type and request code 0) or the lookup
        // below finds nothing.
        intent.setType(tag);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
        // Matches notify(tag, 0) in onReceive, so an already shown notification for this tag is
        // removed too.
        notificationMgr.cancel(tag, 0);

        final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE yields null when no alarm was scheduled for this tag
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final Bundle bundle = intent.getExtras();
        // Keys must match the extras written in schedule.
        final String tag = bundle.getString("tag");
        final String title = bundle.getString("title");
        final String body = bundle.getString("body");
        final String icon = bundle.getString("icon");
        final boolean hasSound = bundle.getBoolean("is_sound");

        final NotificationCompat.Builder builder = AmbHelper.createNotificationBuilder(context, title, body, icon);
        if (builder != null) {
            if (hasSound) {
                // setDefaults replaces the builder's defaults with sound only.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            final NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
            // Posting under the tag with id 0 lets a later notification for the same tag replace
            // this one and lets cancel find it.
            notificationMgr.notify(tag, 0, builder.build());
        }
    }

    @Deprecated
    public static void cancelAll() {

        final Database database = new Database();

        String sql = "SELECT tag,request_code FROM status_notification;";
        Cursor cursor = database.open().rawQuery(sql, null);

        // An empty table only releases the cursor and database; no alarms or notifications are
        // touched.
        if (!cursor.moveToFirst()) {

            cursor.close();
            database.close();

        } else {

            final Activity activity = Cocos2dxHelper.getActivity();

            final Context context = activity.getApplicationContext();

            NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);

            final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            do {

                final String tag = cursor.getString(0);

                notificationMgr.cancel(tag, 0);

                final Intent intent = new Intent(context, AmbStatusNotification.class);

                // No type is set here; the request code stored in the row is what identifies the
                // PendingIntent to cancel.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, cursor.getInt(1),
                        intent, PendingIntent.FLAG_NO_CREATE);

                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                }

            } while (cursor.moveToNext());

            cursor.close();

            try {
                // Rows are deleted only after every alarm has been cancelled; a failure is printed
                // only when the debug flag is positive.
                database.open().execSQL("DELETE FROM status_notification;");
            } catch (Exception e) {
                if (AmbHelper.getDebugFlag() > 0) {
                    e.printStackTrace();
                }
            }

            database.close();
        }
    }

    /**
     * SQLiteOpenHelper for the table that cancelAll reads; it caches a single database handle
     * between open and close.
     */
    private static final class Database extends android.database.sqlite.SQLiteOpenHelper {

        private android.database.sqlite.SQLiteDatabase _db;

        Database() {
            // Schema version 1; raising it triggers onUpgrade.
            super(
                    Cocos2dxHelper.getActivity().getApplicationContext(), "5D8EEAB5DC3048C5842BDCF96E659473.db", null, 1);
        }

        public android.database.sqlite.SQLiteDatabase open() {

            // A writable handle is opened when none is cached or the cached one has been closed.
            if (_db == null) {

                _db = getWritableDatabase();

            } else if (!_db.isOpen()) {

                _db = getWritableDatabase();

            } else if (!_db.isReadOnly()) {

                _db.close();
                _db = getWritableDatabase();
            }

            return _db;
        }

        @Override
        public void close() {

            if (_db != null && _db.isOpen()) {

                _db.close();
                // Clearing the field makes the next open call obtain a fresh handle.
                _db = null;
            }
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {

            // tag is the primary key, so the table holds at most one request code per tag.
            final String sql = "CREATE TABLE status_notification (tag TEXT NOT NULL PRIMARY KEY, request_code INTEGER NOT NULL);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {

            // Any version change drops the table and recreates it empty, discarding stored rows.
            final String sql = "DROP TABLE status_notification;";
            db.execSQL(sql);

            onCreate(db);
        }
    }
}
