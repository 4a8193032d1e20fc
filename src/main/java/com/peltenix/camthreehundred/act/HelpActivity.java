/*
 * Shows a static help screen whose only behaviour is closing and switching between two colour
 * themes. onCreate inflates the layout, makes the bar's back action finish the activity, then
 * looks up the background view and thirteen text labels before calling initView. changeBg, the
 * BaseAct hook, ignores its isChange argument and chooses the theme from the shared Communs
 * values. It uses a dark slate-blue background with white text when a station IP is set and login
 * was clicked, and a light gray background with gray text otherwise. It relies on the view fields
 * assigned in onCreate.
 */
package com.peltenix.camthreehundred.act;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.util.Communs;

public class HelpActivity extends BaseAct {

    /**
     * Thirteen labels, each assigned once in onCreate and recoloured together by changeBg so the
     * whole page switches theme at once.
     */
    TextView tx1,tx2,tx3,tx4,tx5,tx6,tx7,tx71,tx72,tx8,tx9,tx10,tx11;
    View viewBg;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Back from the BaseAct bar only closes this screen and starts no other activity.
        setBackActionListener(new OnBaseActBarBackActionListener() {
            @Override
            public void backeAction() {
                finish();
            }
        });

        // These lookups must run after setContentView, since findViewById searches the inflated
        // layout and would return null before it.
        viewBg = findViewById(R.id.view_bg);
        tx1 = findViewById(R.id.tx_1);
        tx2 = findViewById(R.id.tx_2);
        tx3 = findViewById(R.id.tx_3);
        tx4 = findViewById(R.id.tx_4);
        tx5 = findViewById(R.id.tx_5);
        tx6 = findViewById(R.id.tx_6);
        tx7 = findViewById(R.id.tx_71);
        tx71 = findViewById(R.id.tx_72);
        tx72 = findViewById(R.id.tx_7);
        tx8 = findViewById(R.id.tx_8);
        tx9 = findViewById(R.id.tx_9);
        tx10 = findViewById(R.id.tx_10);
        tx11 = findViewById(R.id.tx_11);

        initView();
    }

    @Override
    public void changeBg(Boolean isChange) {
        // Both conditions must hold for the dark theme: a non-null STATION_IP with CLICK_LOGIN
        // false, or CLICK_LOGIN true with a null IP, still gets the light theme.
        if ((Communs.STATION_IP!=null)&&Communs.CLICK_LOGIN) {
            viewBg.setBackgroundColor(getResources().getColor(R.color.dark_slate_blue_bg));
            tx1.setTextColor(Color.WHITE);
            tx2.setTextColor(Color.WHITE);
            tx3.setTextColor(Color.WHITE);
            tx4.setTextColor(Color.WHITE);
            tx5.setTextColor(Color.WHITE);
            tx6.setTextColor(Color.WHITE);
            tx7.setTextColor(Color.WHITE);
            tx71.setTextColor(Color.WHITE);
            tx72.setTextColor(Color.WHITE);
            tx8.setTextColor(Color.WHITE);
            tx9.setTextColor(Color.WHITE);
            tx10.setTextColor(Color.WHITE);
            tx11.setTextColor(Color.WHITE);
        }else{
            viewBg.setBackgroundColor(getResources().getColor(R.color.main_light_gray));
            tx1.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx2.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx3.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx4.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx5.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx6.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx7.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx71.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx72.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx8.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx9.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx10.setTextColor(getResources().getColor(R.color.tabview_gray));
            tx11.setTextColor(getResources().getColor(R.color.tabview_gray));
        }
    }

    private void initView() {

    }
}
