/*
 * Shows a settings menu whose rows depend on whether `Communs.STATION_IP` is known and whether
 * `Communs.CLICK_LOGIN` is set. Tapping a row opens the version, help or device-settings screen.
 * The first creation starts one `CameraSniffer`, which is kept in a static field and handed out by
 * `GetCameraSniffer`. `changeBg` recolours the background, may send a record command to the camera
 * while a spinner shows, and then rebuilds the list. The click handler's positions must match the
 * order in which `getDataArr` builds the rows.
 */
package com.peltenix.camthreehundred.act;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.comment.CameraUIConfig;
import com.peltenix.camthreehundred.mdc.CameraSniffer;
import com.peltenix.camthreehundred.util.Communs;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import m.mylibrary.GetCommond;
import m.mylibrary.IsError;

public class SettingActivity extends BaseAct {

    /**
     * Static, so one sniffer outlives single activity instances; it is created at most once, in
     * the first `onCreate`, and other screens read it through `GetCameraSniffer`.
     */
    private static CameraSniffer sniffer;

    ListView listView;
    View viewBg;

    KProgressHUD hud;

    /**
     * True between `onResume` and `onPause`, false after a pause, and null before the first
     * resume.
     */
    Boolean onShow;

    // Message 0 hides the progress indicator
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && hud != null && hud.isShowing()) {
                hud.dismiss();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
        CameraUIConfig.setUItype("CARDV");

        // The null check makes later creations reuse the running sniffer instead of starting a
        // second one.
        if(sniffer ==null ) {
            sniffer = new CameraSniffer(wm);
            sniffer.start();
        }


        this.setBackActionListener(new OnBaseActBarBackActionListener() {

            @Override
            public void backeAction() {
                SettingActivity.this.finish();
            }
        });

        viewBg = findViewById(R.id.view_bg);

        listView =  this.findViewById(R.id.list_view);

        // The adapter gets a snapshot of the rows, so changes to the `Communs` flags show only
        // when `changeBg` builds a new adapter.
        listView.setAdapter(new ListViewAdapter(this,getDataArr()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Positions follow `getDataArr`: 0 is version and 1 is help; 2 is device settings,
                // which exists only when the station IP is also known, otherwise the list has two
                // rows and position 2 never arrives.
                if(Communs.CLICK_LOGIN) {

                    switch (position) {
                        case 0:
                            Intent pintent = new Intent(SettingActivity.this, VersionActivity.class);
                            SettingActivity.this.startActivity(pintent);

                            break;
                        case 1:
                            Intent cintent = new Intent(SettingActivity.this, HelpActivity.class);
                            SettingActivity.this.startActivity(cintent);

                            break;
                        case 2:
                            Intent intent = new Intent(SettingActivity.this, DevSettingActivity.class);
                            SettingActivity.this.startActivity(intent);

                            break;
                    }
                }else{

                    // Without login the list has only two rows, so only positions 0 and 1 are
                    // handled.
                    switch (position) {
                        case 0:
                            Intent pintent = new Intent(SettingActivity.this, VersionActivity.class);
                            SettingActivity.this.startActivity(pintent);

                            break;
                        case 1:
                            Intent cintent = new Intent(SettingActivity.this, HelpActivity.class);
                            SettingActivity.this.startActivity(cintent);

                            break;
                    }

                }

            }
        });

    }

    /**
     * Returns null if no `SettingActivity` has been created yet in this process.
     */
    public static CameraSniffer GetCameraSniffer() {
        return sniffer;
    }



    @Override
    protected void onResume() {
        super.onResume();
        onShow = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        onShow = false;
    }


    /**
     * LIST VIEW CLASS
     */

    public class ListViewAdapter extends BaseAdapter {

        List<Model> dataArr;
        Context context;
        LayoutInflater layoutInflater;

        /**
         * Keeps the caller's list reference; `getCount`, `getItem` and `getView` all read it
         * directly.
         */
        public ListViewAdapter(Context context, List<Model> dataArr) {
            this.context = context;
            this.dataArr = dataArr;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataArr.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArr.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the row position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewCell cell;

            // Row views are recycled: a new view is inflated and its two children are cached in a
            // `ListViewCell` tag; a reused view takes that cached holder instead of looking the
            // children up again.
            if (convertView == null) {

                cell = new ListViewCell();
                convertView = layoutInflater.inflate(R.layout.listitem_setting, null);

                cell.imageView = convertView.findViewById(R.id.item_icom);
                cell.textView = convertView.findViewById(R.id.text_title);

                convertView.setTag(cell);

            } else {
                cell = (ListViewCell) convertView.getTag();
            }

            // The icon goes in as a background resource, not as the image content.
            cell.imageView.setBackgroundResource(dataArr.get(position).getIconId());
            cell.textView.setText(dataArr.get(position).getTitle());

            return convertView;
        }


        /**
         * View holder stored as the row view's tag.
         */
        public class ListViewCell {
            public ImageView imageView;
            public TextView textView;
        }

    }

    /**
     * Version and help rows are always present; the device-settings row is added third only when
     * `STATION_IP` is non-null and `CLICK_LOGIN` is true. For example, a known IP without login
     * gives two rows.
     */
    List<Model> getDataArr() {

        List<Model> list = new ArrayList<>();

        if (Communs.STATION_IP != null) {

            if(Communs.CLICK_LOGIN) {
                Model versionModel = new Model();
                versionModel.setIconId(R.mipmap.version_icon);
                versionModel.setTitle(getResources().getString(R.string.setting_item_version));
                list.add(versionModel);

                Model helpModel = new Model();
                helpModel.setIconId(R.mipmap.help_icon);
                helpModel.setTitle(getResources().getString(R.string.setting_item_help));
                list.add(helpModel);

                Model devModel = new Model();
                devModel.setIconId(R.mipmap.setting_icon);
                devModel.setTitle(getResources().getString(R.string.devsetting_title));
                list.add(devModel);
            }else {

                Model versionModel = new Model();
                versionModel.setIconId(R.mipmap.version_icon);
                versionModel.setTitle(getResources().getString(R.string.setting_item_version));
                list.add(versionModel);

                Model helpModel = new Model();
                helpModel.setIconId(R.mipmap.help_icon);
                helpModel.setTitle(getResources().getString(R.string.setting_item_help));
                list.add(helpModel);
            }

        }else{

            Model versionModel = new Model();
            versionModel.setIconId(R.mipmap.version_icon);
            versionModel.setTitle(getResources().getString(R.string.setting_item_version));
            list.add(versionModel);

            Model helpModel = new Model();
            helpModel.setIconId(R.mipmap.help_icon);
            helpModel.setTitle(getResources().getString(R.string.setting_item_help));
            list.add(helpModel);

        }

        return list;
    }

    /**
     * One menu row: a drawable resource id and a title string that is already resolved.
     */
    public class Model {

        int iconId;
        String title;

        public int getIconId() {
            return iconId;
        }

        public void setIconId(int iconId) {
            this.iconId = iconId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }


    /**
     * When logged in, the background turns dark and, if `VIDEO_RECORD` is set, the record command
     * is sent asynchronously. Otherwise the background turns gray. In both cases a new adapter is
     * set so that the rows follow the current flags.
     */
    @Override
    public void changeBg(Boolean flg) {

        if (Communs.CLICK_LOGIN) {

            viewBg.setBackgroundColor(getResources().getColor(R.color.dark_slate_blue_bg));

            if(Communs.VIDEO_RECORD)
            {

                URL url = CameraCommand.commandCameraRecordUrl();
                SettingActivity.CameraSettingsSendRequest request = new SettingActivity.CameraSettingsSendRequest();
                request.execute(url);

            }

        } else {

            viewBg.setBackgroundColor(getResources().getColor(R.color.main_light_gray));
        }

        listView.setAdapter(new ListViewAdapter(this,getDataArr()));

    }


    /**
     * Creates the HUD on the first `true` and reuses it after that; `false` dismisses it only if
     * it is showing, so extra calls are harmless.
     */
    private void setWaitingState(boolean state) {
        if (state) {
            if (hud == null) {
                hud = KProgressHUD.create(SettingActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show();
            } else {
                hud.show();
            }
        } else {
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
        }
    }


    /**
     * 检测错误命令
     *
     * @param str 回调返回的字符串
     */
    public boolean checkError(String str) {
        // 分析返回的字符串，并且显示错误码值，判断是否错误
        GetCommond.postError(this, str);

        // `postError` is given the response first; the answer is then `IsError.isError` applied to
        // the static `IsError.result`.
        if (IsError.isError(IsError.result))
            return true;

        return false;

    }


    /**
     * Wraps the record request in the spinner: it is shown before the parent's pre-execute step
     * and hidden before the parent's post-execute step.
     */
    private class CameraSettingsSendRequest extends CameraCommand.SendRequest {
        @Override
        protected void onPreExecute() {
            setWaitingState(true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {


            setWaitingState(false);

            if (result != null) {
                // The toast appears only when the response contains "OK"; a null or other response
                // just closes the spinner without a message.
                if (result.contains("OK")) {
                    Toast.makeText(getApplicationContext(), "success", Toast.LENGTH_SHORT).show();
                }
            }

            super.onPostExecute(result);
        }
    }




}
