/*
 * Shows a splash screen that either only waits and moves on, or first syncs member records from a
 * web service into the local database. Started with the isFirst extra it goes straight to
 * threadCall; otherwise fetchData posts the stored mobile number, last id and last date, then on a
 * background thread writes each returned member through DatabaseHelper, raises the stored lastId
 * to the highest id seen, deletes cached photos of updated members, and ends in threadCall.
 * threadCall schedules myRunnable on handler to open QuoteActivity when online or HomeActivity
 * when offline after eight seconds. The Continue button cancels that runnable and takes the same
 * branch at once.
 */
package com.quatavex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quatavex.R;
import com.quatavex.helper.DatabaseHelper;
import com.quatavex.model.Persone;
import com.quatavex.util.ConnectionDetector;
import com.quatavex.util.Preference;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplachScreenActivity extends Activity {

    Button btnContinue;

    int last = 0;
    String lastFileName = "";

    ConnectionDetector detector;
    Preference preference;
    ProgressDialog pDialog;
    RequestQueue queue;

    public String TAG = "SplachScreenActivity";
    DatabaseHelper databaseHelper;
    SimpleDateFormat ddf = new SimpleDateFormat("dd-MM");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splach_screen);
        databaseHelper = new DatabaseHelper(SplachScreenActivity.this);
        preference = new Preference(SplachScreenActivity.this);
        detector = new ConnectionDetector(SplachScreenActivity.this);
        btnContinue = findViewById(R.id.btnContinue);
        // The handler must exist before either branch below runs, since both paths end in
        // threadCall, which posts to it.
        handler = new Handler();
        // The isFirst path skips the sync entirely and only starts the timer.
        if (getIntent().getBooleanExtra("isFirst", false)) {
            threadCall();
        } else {
            fetchData();
        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Cancelling the pending timer keeps the delayed runnable from launching a
                    // second activity after this click has already moved on.
                    handler.removeCallbacks(myRunnable);
                    if (detector.isConnectingToInternet()) {
                        startActivity(new Intent(SplachScreenActivity.this, QuoteActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(SplachScreenActivity.this, HomeActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    Handler handler;
    Runnable myRunnable;

    private void threadCall() {
        // A stored lastDate of "false" closes the splash without opening any other screen and
        // without starting the timer.
        if (preference.get("lastDate").equals("false")) {
            finish();
        } else {
            myRunnable = new Runnable() {
                public void run() {
                    try {
                        if (detector.isConnectingToInternet()) {
                            startActivity(new Intent(SplachScreenActivity.this, QuoteActivity.class));
                            finish();
                        } else {
                            startActivity(new Intent(SplachScreenActivity.this, HomeActivity.class));
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // 8 * 1000 gives an 8000 ms delay before the runnable picks the next screen.
            handler.postDelayed(myRunnable, 8 * 1000);
        }
    }

    /**
     * Runs the sync only when online; offline it falls straight through to threadCall, so the app
     * still continues using whatever is already in the database.
     */
    private void fetchData() {
        if (detector.isConnectingToInternet()) {
            Log.d("no", preference.get("mobileNo"));
            Log.d("id", preference.get("lastId"));
            Log.d("date", preference.get("lastDate"));
            // The spinner is not cancelable, so the user waits until the response or error handler
            // dismisses it.
            pDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.setMessage(getString(R.string.msg_wait));
            pDialog.show();

            // Volley delivers this listener on the main thread, so parsing and the database writes
            // are moved to a new thread.
            StringRequest request = new StringRequest(Request.Method.POST, "https://api.example/WebServices/api.php?request=retriveMember", new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("Response", response);
                            try {
                                JSONObject object = new JSONObject(response);
                                int status = object.getInt("status");
                                object.getString("msg");
                                if (status == 1) {
                                    // If the stored lastId is not a number, parseInt throws, the
                                    // rest of the sync is skipped by the catch, and the dialog is
                                    // still dismissed and threadCall still runs.
                                    int lastId = Integer.parseInt(preference.get("lastId"));
                                    String imagePath = object.getString("imagePath");
                                    // lastDate and imagepath are saved before the records are
                                    // processed, so they stay stored even if a later record
                                    // throws.
                                    preference.set("lastDate", object.getString("lastdate"));
                                    preference.set("imagepath", imagePath);
                                    JSONArray jsonArray = object.getJSONArray("data");
                                    // Records that getPersoneObject cannot build come back null
                                    // and are skipped. For example, with stored lastId 40 and
                                    // returned ids 38, 45 and 42, lastId ends at 45.
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject member = jsonArray.getJSONObject(i);
                                            Persone persone = getPersoneObject(member);
                                            if (persone != null) {
                                                databaseHelper.insertOrUpdate(persone);
                                                if (lastId < Integer.parseInt(persone.id))
                                                    lastId = Integer.parseInt(persone.id);
                                            }
                                        }
                                    }
                                    // The highest id is saved only after the loop and is sent back
                                    // as the "id" parameter on the next sync.
                                    preference.set("lastId", "" + lastId);
                                    // A response without an "update" array throws here, which
                                    // skips the updates but keeps the members and preferences
                                    // already saved above.
                                    JSONArray updateArray = object.getJSONArray("update");
                                    // This is the same cache folder HomeListAdapter reads photos
                                    // from and downloads them into.
                                    String imgPath = Environment.getExternalStorageDirectory().toString() +
                                            "/Android/data/com.Sampark/cache/";
                                    for (int i = 0; i < updateArray.length(); i++) {
                                        JSONObject member = updateArray.getJSONObject(i);
                                        File file = new File(imgPath + member.getString("photo"));
                                        // Deleting the cached photo makes the adapter's load fail
                                        // and fetch a fresh copy. The isInsideFolder check refuses
                                        // photo names that resolve outside the cache folder.
                                        if (isInsideFolder(new File(imgPath), file) && file.exists())
                                            file.delete();
                                        Persone persone = getPersoneObject(member);
                                        if (persone != null)
                                            databaseHelper.insertOrUpdate(persone);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Both success and failure inside the thread reach this point, so the
                            // dialog is always dismissed and the timer always started.
                            pDialog.dismiss();
                            threadCall();
                        }
                    }).start();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The error path also continues to threadCall, so a failed sync does not block
                    // the user.
                    if (pDialog != null)
                        pDialog.dismiss();
                    volleyError.printStackTrace();
                    threadCall();
                }
            }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("mobileNo", preference.get("mobileNo"));
                    params.put("id", preference.get("lastId"));
                    params.put("lastdate", preference.get("lastDate"));
                    return params;
                }
            };
            // The request times out after 30 seconds and is never retried, because the retry count
            // is 0.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The queue is kept in a field so that onDestroy can stop it.
            queue = Volley.newRequestQueue(this);
            queue.add(request);
        } else {
            threadCall();
        }
    }


    /**
     * Canonical paths resolve ".." segments, and the trailing separator keeps a sibling folder
     * from matching. For example, base "/x/cache" becomes "/x/cache/", which "/x/cache2/a.jpg"
     * does not start with. An IOException returns false, so nothing is deleted.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Any missing key makes getString throw, and the catch returns null so the caller skips that
     * record.
     */
    private Persone getPersoneObject(JSONObject member) {
        try {
            Persone persone = new Persone();
            persone.id = member.getString("id");
            persone.firstname = member.getString("firstname");
            persone.middlename = member.getString("middlename");
            persone.lastname = member.getString("lastname");
            // An empty middle name yields "first last" rather than a name with a double space.
            if (persone.middlename != null && persone.middlename.length() > 0) {
                persone.fullname = persone.firstname + " " + persone.middlename + " " + persone.lastname;
            } else {
                persone.fullname = persone.firstname + " " + persone.lastname;
            }
            persone.upsc = member.getString("upsc");
            persone.rank = member.getString("rank");
            persone.birthdate = member.getString("birthdate");
            persone.office = member.getString("office");
            persone.appointment = member.getString("appointment");
            persone.officeno = member.getString("officeno");
            persone.mobileno = member.getString("mobileno");
            persone.emailid = member.getString("emailid");
            persone.retiring = member.getString("retiring");
            persone.photo = member.getString("photo");
            // A birthdate with fewer than three dash-separated parts is replaced so that index 2
            // below cannot throw. birthDay becomes day-month, so "1985-07-23" gives "23-07", the
            // form TodaysEventActivity searches for, and the placeholder gives "00-00".
            if (persone.birthdate.split("-").length < 3) {
                persone.birthdate = "0000-00-00";
            }
            persone.birthDay = persone.birthdate.split("-")[2] + "-" + persone.birthdate.split("-")[1];

            return persone;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Back presses do nothing, so the only ways out are the timer and the Continue button.
     */
    @Override

    public void onBackPressed() {  //disabling back button.
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatcher threads when the activity goes away.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }
}
