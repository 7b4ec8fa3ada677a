/*
 * Shows the splash layout for two seconds, then routes on the "isVerifiedViaVersion" Preference
 * flag. Users already verified go to SplachScreenActivity, and everyone else goes to
 * MobileVerificationActivity. The splash screen then finishes, so pressing back cannot return to
 * it.
 */
package com.quatavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.quatavex.R;
import com.quatavex.util.Preference;

public class MainSplashScreenActivity extends Activity {

    Preference preference;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_splash_screen);
        preference=new Preference(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(preference.getBoolean("isVerifiedViaVersion"))
                    {
                        startActivity(new Intent(MainSplashScreenActivity.this, SplachScreenActivity.class));
                    }
                    else {
                        startActivity(new Intent(MainSplashScreenActivity.this, MobileVerificationActivity.class));
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    /**
     * Back is swallowed, so the user cannot leave before the delayed redirect runs.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
