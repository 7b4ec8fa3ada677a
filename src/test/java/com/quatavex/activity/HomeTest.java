package com.quatavex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quatavex.R;
import com.quatavex.TestSupport;
import com.quatavex.helper.DatabaseHelper;
import com.quatavex.model.Persone;
import com.quatavex.receiver.NotificationPublisher;
import com.quatavex.util.Preference;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Home, today's birthdays, the birthday notification and the database export. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** Stores a member born on day, as the app stores them: birthDay is its dd-MM. */
    private void store(String id, String firstname, String lastname, LocalDate day) {
        Persone persone = new Persone();
        persone.id = id;
        persone.firstname = firstname;
        persone.middlename = "";
        persone.lastname = lastname;
        persone.fullname = firstname + " " + lastname;
        persone.birthdate = day.withYear(1980).toString();
        persone.birthDay = day.format(DateTimeFormatter.ofPattern("dd-MM"));
        new DatabaseHelper(app).insertOrUpdate(persone);
    }

    @Test
    public void homeAsksForStorageSchedulesTheAlarmOnceAndOpensItsTiles() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(43200000L, alarm.getIntervalMs());
        assertEquals(NotificationPublisher.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(new Preference(app).getBoolean("notification"));
        alarms.cancel(alarm.operation);
        Robolectric.setupActivity(HomeActivity.class);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        home.findViewById(R.id.relContact).performClick();
        assertEquals(PeopleListActivity.class.getName(), TestSupport.waitForStartedActivity(home).getComponent().getClassName());
        home.findViewById(R.id.relBirthDay).performClick();
        assertEquals(TodaysEventActivity.class.getName(), TestSupport.waitForStartedActivity(home).getComponent().getClassName());
    }

    @Test
    public void todaysBirthdaysListsMembersBornTodayByFirstName() {
        TodaysEventActivity none = Robolectric.setupActivity(TodaysEventActivity.class);
        assertEquals(View.VISIBLE, none.findViewById(R.id.txtStatus).getVisibility());

        store("1", "Zara", "Khan", LocalDate.now());
        store("2", "Anil", "Das", LocalDate.now());
        store("3", "Bela", "Roy", LocalDate.now().plusDays(1));
        TodaysEventActivity activity = Robolectric.setupActivity(TodaysEventActivity.class);
        RecyclerView list = activity.findViewById(R.id.cardList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Anil  Das", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txtStatus).getVisibility());
    }

    @Test
    public void theAlarmPostsOneBirthdayNotificationOnlyWhenSomeoneIsBornToday() throws Exception {
        Robolectric.setupActivity(HomeActivity.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        store("1", "Zara", "Khan", LocalDate.now());
        store("2", "Anil", "Das", LocalDate.now());
        store("3", "Bela", "Roy", LocalDate.now().minusDays(1));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Today is a birthday of Anil Das, Zara Khan", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.app_icon_2, notification.getSmallIcon().getResId());
        assertEquals(TodaysEventActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void exportCopiesTheDatabaseToExternalStorage() throws Exception {
        store("1", "Zara", "Khan", LocalDate.now());
        // Robolectric keeps the app's databases outside the data directory: put a copy where exportDatabse reads it
        File database = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/databases/sampark.db");
        database.getParentFile().mkdirs();
        Files.copy(app.getDatabasePath("sampark.db").toPath(), database.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Robolectric.setupActivity(HomeActivity.class).exportDatabse("sampark.db");
        assertArrayEquals(Files.readAllBytes(database.toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "backupname.db").toPath()));
    }
}
