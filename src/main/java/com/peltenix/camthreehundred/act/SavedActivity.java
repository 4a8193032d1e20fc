/*
 * Shows a progress screen for locked storage, with a percentage label, a 0 to 100 progress bar, an
 * error tip and an unlock button. onCreate binds the views and sets their starting values. The
 * back bar action closes the screen. onResume hides the error tip. changeBg picks between a dark
 * and a light palette using the shared Communs login and station state.
 */
package com.peltenix.camthreehundred.act;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.util.Communs;
import com.kaopiz.kprogresshud.KProgressHUD;

public class SavedActivity extends BaseAct {

    View err_tip, viewBg;
    NumberProgressBar numberProgressBar;
    TextView tv_delete_tip, tv_locked, tv_tip1, tv_tip2;
    Button btn_unlocked;
    KProgressHUD hud;
    KProgressHUD hud1;
    final String APP_GET_TOTAL_PROTECT = "0074";
    final String APP_UNLOCK_ALL_PROTECT = "75";
    int num = 0;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved);
        err_tip = findViewById(R.id.err_tip);
        viewBg = findViewById(R.id.view_bg);
        numberProgressBar = findViewById(R.id.progress);
        tv_delete_tip = findViewById(R.id.tv_delete_tip);
        tv_locked = findViewById(R.id.tv_locked_absolutely);
        // The label starts as the default locked text with "0%" appended; the SetTextI18n
        // suppression covers this concatenation.
        tv_locked.setText(getResources().getString(R.string.saved_locked_absolutely_defult) + "0%");
        tv_tip1 = findViewById(R.id.tv_tip1);
        tv_tip2 = findViewById(R.id.tv_tip2);
        // With a maximum of 100, progress values map straight to percent.
        numberProgressBar.setMax(100);
        // A colour int of 0 is fully transparent ARGB, so the reached part of the bar draws no
        // colour.
        numberProgressBar.setReachedBarColor(0);
        btn_unlocked = findViewById(R.id.btn_unlocked);
        btn_unlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        setBackActionListener(new OnBaseActBarBackActionListener() {

            @Override
            public void backeAction() {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a tip left visible earlier is hidden again.
        err_tip.setVisibility(View.GONE);
    }

    @Override
    public void changeBg(Boolean paramBoolean) {
        // The dark palette needs both the login flag and a non-null station IP. If either is
        // missing, the screen gets the light gray background with black headings and gray tips.
        if (Communs.CLICK_LOGIN && Communs.STATION_IP != null) {

            viewBg.setBackgroundColor(getResources().getColor(R.color.dark_slate_blue_bg));
            tv_locked.setTextColor(Color.WHITE);
            tv_delete_tip.setTextColor(Color.WHITE);
            tv_tip1.setTextColor(Color.WHITE);
            tv_tip2.setTextColor(Color.WHITE);
        } else {
            viewBg.setBackgroundColor(getResources().getColor(R.color.main_light_gray));
            tv_locked.setTextColor(getResources().getColor(R.color.main_black));
            tv_delete_tip.setTextColor(getResources().getColor(R.color.main_black));
            tv_tip1.setTextColor(getResources().getColor(R.color.tabview_gray));
            tv_tip2.setTextColor(getResources().getColor(R.color.tabview_gray));
        }

    }

    private final Runnable runable = new Runnable() {
        public void run() {
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
        }
    };
}
