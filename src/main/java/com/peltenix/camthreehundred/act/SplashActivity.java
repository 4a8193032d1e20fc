package com.peltenix.camthreehundred.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.peltenix.camthreehundred.R;

/**
 * The launcher: shows the app name briefly, then opens MainActivity. The app also restarts here
 * after a firmware update or a camera Wi-Fi change.
 */
public class SplashActivity extends AppCompatActivity {

    static final long SPLASH_DELAY_MS = 1500;

    private final Handler handler = new Handler();
    private final Runnable openMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        TextView view = new TextView(this);
        view.setText(R.string.app_name);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        view.setBackgroundColor(getResources().getColor(R.color.main_blue));
        setContentView(view);
        handler.postDelayed(openMain, SPLASH_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving early (Back) must not open MainActivity afterwards.
        handler.removeCallbacks(openMain);
    }
}
