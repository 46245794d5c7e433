/*
 * Shows the splash layout for SPLASH_TIME milliseconds, then opens MyfareActivity and finishes
 * itself.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.wellatec.ihome.mobile.release.manager.R;

public class SplashScreen extends Activity {
    private static final int SPLASH_TIME = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(SplashScreen.this, MyfareActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so back from MyfareActivity
                // does not return here.
                finish();
            }
        }, SPLASH_TIME);
    }
}
