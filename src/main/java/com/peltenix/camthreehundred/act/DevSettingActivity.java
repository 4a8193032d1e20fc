/*
 * Shows a one-row list on the Settings screen layout, and tapping that row opens SetWiFiActivity.
 * onCreate sets the layout, the title and a back action that finishes the screen, then attaches
 * ItemAdapter and the click listener to the ListView. changeBg recolours the view_bg background.
 * The findViewById calls only work after setContentView has run.
 */
package com.peltenix.camthreehundred.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.util.Communs;

/**
 * Device settings, reached from Settings while connected: a list in the Settings style whose
 * item opens the camera's Wi-Fi settings.
 */
public class DevSettingActivity extends BaseAct {

    /**
     * Both fields are set in onCreate, and changeBg reads viewBg, so changeBg must not run before
     * onCreate.
     */
    ListView listView;
    View viewBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Settings layout supplies both view_bg and list_view, which are looked up below.
        setContentView(R.layout.activity_setting);
        setCenterTitle(getString(R.string.devsetting_title));
        setBackActionListener(new OnBaseActBarBackActionListener() {
            @Override
            public void backeAction() {
                finish();
            }
        });

        viewBg = findViewById(R.id.view_bg);
        listView = findViewById(R.id.list_view);
        listView.setAdapter(new ItemAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, the only item, is the camera Wi-Fi.
                if (position == 0) {
                    startActivity(new Intent(DevSettingActivity.this, SetWiFiActivity.class));
                }
            }
        });
    }

    @Override
    public void changeBg(Boolean flg) {
        // Uses dark slate blue while Communs.CLICK_LOGIN is true and main light gray otherwise.
        viewBg.setBackgroundColor(getResources().getColor(Communs.CLICK_LOGIN
                ? R.color.dark_slate_blue_bg : R.color.main_light_gray));
    }

    /**
     * One row, drawn with the Settings row layout.
     */
    private static class ItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        ItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count is fixed at one, so position is always 0 and getView needs no data for
            // each position.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the ListView offers no recycled row. Passing parent with
            // attachToRoot false gives the row its layout params without adding it to the list
            // twice.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_setting, parent, false);
            }
            // Icon and title are set on every call, for a new or a recycled row, because the
            // single row always shows the camera Wi-Fi entry.
            convertView.findViewById(R.id.item_icom).setBackgroundResource(R.mipmap.setting_icon);
            ((TextView) convertView.findViewById(R.id.text_title)).setText(R.string.camera_wifi);
            return convertView;
        }
    }
}
