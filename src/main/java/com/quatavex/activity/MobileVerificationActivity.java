/*
 * Verifies a mobile number against a remote member directory and, on success, fills the local
 * database. A button click checks the number's length, then fetchData posts the number and the
 * stored "lastId" through Volley. The response is parsed on a new background thread, which writes
 * each member with DatabaseHelper.insertOrUpdate and stores metadata, the highest id and the
 * verified flag in Preference. Dialog dismissal, toasts and navigation are posted back with
 * runOnUiThread. The request queue is created on first use and stopped in onDestroy.
 */
package com.quatavex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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
import com.quatavex.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileVerificationActivity extends AppCompatActivity {

    EditText etNumber;
    Button btnVerify;
    Preference preference;
    DatabaseHelper databaseHelper;
    ConnectionDetector detector;
    ProgressDialog pDialog;
    RequestQueue queue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification);
        Utility.askForPermmision(this);
        preference=new Preference(this);
        databaseHelper=new DatabaseHelper(this);
        // Resets "lastId" every time this screen is created, so getParams sends id "0" unless a
        // successful response has since stored a new maximum.
        preference.set("lastId","0");
        detector=new ConnectionDetector(this);
        setTitle("Verification");
        etNumber=findViewById(R.id.etNumber);
        btnVerify=findViewById(R.id.btnVerify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the length is checked: any 10-character entry passes, and anything else
                // shows an inline error without sending a request.
                if(etNumber.getText().length()==10) {
                    fetchData();
                }
                else
                {
                    etNumber.setError("Invalid Mobile Number");
                }
            }
        });
    }

    private void fetchData() {
        // Without a connection, only a toast is shown and no dialog or request is created.
        if(detector.isConnectingToInternet()) {
            pDialog = new ProgressDialog(this);
            pDialog.setCancelable(false);
            pDialog.setMessage(getString(R.string.msg_wait));
            pDialog.show();
            StringRequest postRequest = new StringRequest(Request.Method.POST, "https://directory.example/WebServices/api.php?request=retriveMember", new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            // Volley delivers onResponse on the main thread, so the JSON parsing
                            // and per-row database writes are moved to a worker thread to keep the
                            // UI responsive.
                            new Thread(new Runnable() {
                                public void run() {
                                    Log.d("Response", response);
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        final int status = jsonObject.getInt("status");
                                        // The value is discarded, but getString throws if "msg" is
                                        // absent, which sends control to the generic error toast.
                                        jsonObject.getString("msg");
                                        if (status == 1) {
                                            String imagePath = jsonObject.getString("imagePath");
                                            preference.set("imagepath", imagePath);
                                            preference.set("lastDate", jsonObject.getString("lastdate"));
                                            preference.set("mobileNo",etNumber.getText().toString());
                                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                                            // max holds the largest numeric id seen. It starts at
                                            // 0, so an empty "data" array stores "0"; for example,
                                            // ids "12", "7" and "30" leave 30.
                                            int max=0;
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject object = jsonArray.getJSONObject(i);
                                                Persone item = new Persone();
                                                item.id = object.getString("id");
                                                item.firstname = object.getString("firstname");
                                                item.middlename = object.getString("middlename");
                                                item.lastname = object.getString("lastname");
                                                // The middle name is included only when it is
                                                // non-empty, giving "first mid last" or "first
                                                // last".
                                                if(item.middlename!=null && item.middlename.length()>0)
                                                item.fullname=item.firstname+" "+item.middlename+" "+item.lastname;
                                                else
                                                    item.fullname=item.firstname +" "+item.lastname;
                                                item.upsc = object.getString("upsc");

                                                item.rank = object.getString("rank");


                                                item.birthdate = object.getString("birthdate");

                                                item.office = object.getString("office");
                                                item.appointment = object.getString("appointment");
                                                item.officeno = object.getString("officeno");
                                                item.mobileno = object.getString("mobileno");
                                                item.emailid = object.getString("emailid");
                                                item.retiring = object.getString("retiring");
                                                item.photo = object.getString("photo");
                                                // Dates are split on dashes into year, month and
                                                // day. Any value with fewer than three parts becomes
                                                // "0000-00-00", so the indexing below cannot go out
                                                // of bounds.
                                                if(item.birthdate.split("-").length<3)
                                                    item.birthdate="0000-00-00";

                                                // Stores day then month, so "1985-07-23" gives
                                                // "23-07" and the fallback gives "00-00".
                                                item.birthDay = item.birthdate.split("-")[2] + "-" + item.birthdate.split("-")[1];
                                                databaseHelper.insertOrUpdate(item);
                                                // A non-numeric id throws here and aborts the loop.
                                                // Earlier rows stay inserted, while lastId and the
                                                // verified flag are not saved.
                                                if(max<Integer.parseInt(item.id))
                                                    max=Integer.parseInt(item.id);
                                            }
                                            // Saved only after every row is written, so a failure
                                            // partway through leaves the reset value in place.
                                            preference.set("lastId",String.valueOf(max));
                                            preference.setBoolean("isVerifiedViaVersion",true);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pDialog.dismiss();
                                                    // The "isFirst" extra tells the next screen this
                                                    // launch follows a fresh verification. This screen
                                                    // finishes, so back does not return to it.
                                                    startActivity(new Intent(MobileVerificationActivity.this, SplachScreenActivity.class).putExtra("isFirst", true));
                                                    finish();
                                                }
                                            });

                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pDialog.dismiss();
                                                    Toast.makeText(MobileVerificationActivity.this, "Number you enter is not found in contacts..!", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    } catch (final Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pDialog.dismiss();
                                                Toast.makeText(MobileVerificationActivity.this, "Something take longer time please try again..!",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                }
                            }).start();


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Guards the dismiss call, although a dialog is always created before
                            // the request is queued.
                            if (pDialog != null)
                                pDialog.dismiss();
                            Toast.makeText(MobileVerificationActivity.this, "Something take longer time please try again..!",
                                    Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        }
                    }
            ) {

                // Volley calls this when building the POST body, so it reads the number field and
                // "lastId" at send time, not when the request was built.
                @Override
                public Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("mobileNo",etNumber.getText().toString());
                    params.put("id",preference.get("lastId"));
                    return params;
                }

            };

            // A 60-second timeout with zero retries means a timed-out POST is reported once and
            // never resent automatically.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The queue is created on the first click and reused for later attempts.
            if (queue == null)
                queue = Volley.newRequestQueue(this);
            queue.add(postRequest);
        }
        else
        {
            Toast.makeText(this,"Please check your internet connection before verification..!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatch threads when the screen goes away. The queue is null if no
        // request was ever made.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }
}
