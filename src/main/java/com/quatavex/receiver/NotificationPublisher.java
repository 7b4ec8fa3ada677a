/*
 * A broadcast receiver that looks up people whose stored birthday text contains today's day and
 * month, and posts one notification naming them all. onReceive builds the date string, queries
 * DatabaseHelper and joins the names. setNotification then wakes the screen if it is off and posts
 * a high-priority notification that opens TodaysEventActivity when tapped.
 */
package com.quatavex.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quatavex.R;
import com.quatavex.activity.TodaysEventActivity;
import com.quatavex.constant.Constant;
import com.quatavex.helper.DatabaseHelper;
import com.quatavex.model.Persone;
import com.quatavex.util.Preference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    /**
     * Used as the notification id. It starts at 1 and is raised after each post, so ids differ
     * only across posts made by the same instance.
     */
    int cnt = 1;
    Preference preference;

    private String TAG = NotificationPublisher.class.getSimpleName();

    public NotificationPublisher() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "onReceive: ");
        preference = new Preference(context);
        // dd-MM gives a zero-padded day, a dash and a zero-padded month. The LIKE pattern wraps it
        // in %, so any birthday text containing that substring matches, whatever surrounds it.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM");
        String todayDate = simpleDateFormat.format(new Date().getTime());

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        List<Persone> list = databaseHelper.getValueByConditions((Persone.BIRTHDAY + " LIKE '%" + todayDate + "%'"), Persone.F_NAME + " ASC");

        Log.d(TAG, "people found: " + list.size());
        // Nothing is posted when no one matches. Names are joined in first-name order with ", ",
        // so two rows give "A B, C D".
        if (list.size() > 0) {
            String name = "";
            for (int i = 0; i < list.size(); i++) {
                if (i == 0)
                    name = list.get(i).firstname + " " + list.get(i).lastname;
                else {
                    name = name + ", " + list.get(i).firstname + " " + list.get(i).lastname;
                }
            }
            setNotification(context, name);

        }

    }

    private void setNotification(Context context, String name) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        // Each wake lock is taken with a 10000 ms timeout, so it releases itself after ten seconds
        // without an explicit release call.
        if (!isScreenOn) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(10000);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, TodaysEventActivity.class);
        // An empty Persone is sent under Constant.ITEM. FLAG_ONE_SHOT means the pending intent can
        // be sent only once.
        Persone item = new Persone();
        intent.putExtra(Constant.ITEM, item);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Today is a birthday of " + name))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Today is a birthday of " + name)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setSmallIcon(R.drawable.app_icon_2)
                .setVibrate(new long[]{1000, 1000})
                .setContentIntent(pendingIntent);
        // Posting again with an id that is still shown replaces that notification instead of
        // adding a second one.
        notificationManager.notify(cnt, builder.build());
        cnt++;
    }

}
