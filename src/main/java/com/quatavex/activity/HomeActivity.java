/*
 * Serves as the app's main menu. On creation it requests permissions, builds the Preference and
 * ConnectionDetector helpers, schedules a repeating notification alarm, and wires two tiles. One
 * tile opens PeopleListActivity and the other opens TodaysEventActivity. setNotification keeps a
 * "notification" flag in Preference, so the alarm is registered only while that flag is false.
 * exportDatabse is a separate helper that copies a named database file from the app's data folder
 * to external storage.
 */
package com.quatavex.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.quatavex.R;
import com.quatavex.receiver.NotificationPublisher;
import com.quatavex.util.ConnectionDetector;
import com.quatavex.util.Preference;
import com.quatavex.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class HomeActivity extends AppCompatActivity {

    Preference preference;
    ConnectionDetector detector;
    RelativeLayout relContact, relBirthDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Utility.askForPermmision(this);
        preference = new Preference(this);
        detector = new ConnectionDetector(this);
        // Must come after preference is created, because setNotification reads and writes its
        // flag.
        setNotification();
        relBirthDay = findViewById(R.id.relBirthDay);
        relContact = findViewById(R.id.relContact);
        relContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, PeopleListActivity.class));
            }
        });
        relBirthDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, TodaysEventActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Copies the file only when external storage is writable and the source database exists;
     * otherwise it does nothing. Any exception is printed and swallowed, so callers get no failure
     * signal.
     */
    public void exportDatabse(String databaseName) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // The path is resolved under Environment.getDataDirectory(), pointing at this
                // package's databases folder for the given name.
                String currentDBPath = "//data//" + getPackageName() + "//databases//" + databaseName;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, "backupname.db");

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies the whole source file in one transfer, from position 0 to src.size().
                    // FileOutputStream truncates any earlier backup, so the copy replaces it.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setNotification() {
        // The flag is set right after scheduling, so later launches skip this block. If the flag
        // is cleared, request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent, and
        // AlarmManager replaces the old alarm instead of adding a second one.
        if (!preference.getBoolean("notification")) {
            Intent alarmIntent = new Intent(HomeActivity.this, NotificationPublisher.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(HomeActivity.this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The first trigger is today at 12:01:00 and repeats every 12 hours, so it fires
            // around 12:01 and 00:01. If the app starts at 15:00, that trigger time has passed and
            // AlarmManager fires at once, with the next alarm near 00:01.
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 1);
            // Milliseconds are not reset, so the trigger time keeps the current millisecond
            // component.
            calendar.set(Calendar.SECOND, 00);
            manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
            preference.setBoolean("notification", true);
        }
    }
}
