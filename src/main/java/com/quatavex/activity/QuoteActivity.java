/*
 * Shows a quote fetched from the server, with a button that leads to HomeActivity. When a
 * connection is available, fetchQuotes shows a blocking spinner and posts today's date as "date"
 * through Volley. On status 1, the returned "data" text is shown inside curly quotation marks in
 * txtQuote. The spinner is dismissed after a success, a parse failure or a network error. Without
 * a connection, no request is made and the view keeps its layout text.
 */
package com.quatavex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quatavex.R;
import com.quatavex.util.ConnectionDetector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuoteActivity extends AppCompatActivity {

    Button btnContinue;
    ProgressDialog pDialog;
    RequestQueue queue;
    ConnectionDetector detector;
    TextView txtQuote;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote);
        detector=new ConnectionDetector(this);
        btnContinue=findViewById(R.id.btnContinue);
        // The quote text goes into the view with id txtWelcome.
        txtQuote=findViewById(R.id.txtWelcome);
        fetchQuotes();
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here keeps back on HomeActivity from returning to the quote screen.
                startActivity(new Intent(QuoteActivity.this,HomeActivity.class));
                finish();
            }
        });
    }

    /**
     * Function to fetch quotes.
     */
    private void fetchQuotes(){
        if (detector.isConnectingToInternet())
        {
            pDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.setMessage(getString(com.quatavex.R.string.msg_wait));
            pDialog.show();
            StringRequest postRequest = new StringRequest(Request.Method.POST, "https://directory.example/WebServices/api.php?request=retriveQuotes",
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Response", response);
                            try {
                                JSONObject jsonObject=new JSONObject(response);
                                int status=jsonObject.getInt("status");
                                // Any status other than 1 leaves the existing text unchanged.
                                if(status==1)
                                {
                                    String message=jsonObject.getString("data");
                                    // Html.fromHtml turns the &ldquo; and &rdquo; entities into
                                    // curly quotes, and it also interprets any HTML markup in the
                                    // message.
                                    txtQuote.setText(Html.fromHtml("&ldquo; "+message+" &rdquo;"));
                                }


                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                            // Runs after the try/catch, so the spinner closes both on success and
                            // on a parse exception.
                            pDialog.dismiss();
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            pDialog.dismiss();
                        }
                    }
            ) {

                @Override
                public Map<String, String> getParams()
                {
                    // Formats the current date in the device's default time zone as a four-digit
                    // year, month and day joined by dashes.
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                    Map<String, String>  params = new HashMap<String, String>();
                    // the POST parameters:
                    params.put("date",sdf.format(new Date().getTime()));
                    return params;
                }

            };

            // A 30-second timeout with no retries, so a slow server ends in onErrorResponse after
            // a single attempt.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // A new queue is created for each call; fetchQuotes runs only once, from onCreate.
            queue = Volley.newRequestQueue(this);
            queue.add(postRequest);
        }
    }

    @Override
    protected void onDestroy() {
        // The queue is null when the screen opened offline, because no request was made.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }
}
