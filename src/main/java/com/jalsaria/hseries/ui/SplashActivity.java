/*
 * Shows a splash image for two seconds, then opens MainTabActivity and finishes itself. During
 * creation it loads the native "streamer" library, and it swaps in a landscape image when started
 * in landscape.
 */
package com.jalsaria.hseries.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.ImageView;

public class SplashActivity extends Activity {
    private CountDownTimer splashTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // If the native library cannot be found, System.loadLibrary throws UnsatisfiedLinkError
        // here.
        System.loadLibrary("streamer");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ImageView mSplashImage = (ImageView) findViewById(R.id.SplashImage);
            mSplashImage.setImageDrawable(getResources().getDrawable(R.drawable.launch_horizontal));
        }

        final Intent intent = new Intent(this, MainTabActivity.class);
        // The tick interval equals the full length, so only onFinish does work: after 2000 ms it
        // starts the tab screen and closes the splash.
        splashTimer = new CountDownTimer(2000, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                startActivity(intent);
                finish();
            }
        }.start();
    }

    // Leaving the splash early (back, or a rotation that makes a new one) cancels its timer.
    @Override
    protected void onDestroy() {
        splashTimer.cancel();
        super.onDestroy();
    }
}
