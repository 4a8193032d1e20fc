/*
 * Sends over-the-air update commands to the camera from three buttons. Each click starts a fresh
 * AsyncTask that builds a command URL through CameraCommand and sends it off the main thread. The
 * version query only logs the camera's reply. The mode switch sends its request, then in
 * onPostExecute hands the activity's url field to OTAUpdate.otaUpdate, so that call runs on the
 * main thread only after the request has returned. No order between the buttons is enforced; each
 * click simply starts another task.
 */
package com.peltenix.camthreehundred.act;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.comment.OTAUpdate;
import com.peltenix.camthreehundred.util.NetworkUtil;

import java.net.URL;

public class OtaUpdataActivity extends BaseAct implements View.OnClickListener {
    Button button_ota,button_mode,button_update;
    OTAUpdate otaUpdate;
    /**
     * Built once when the activity object is constructed, before onCreate, so it holds whatever IP
     * CameraCommand reports at that moment; only GoUpdateMode reads it.
     */
    String url= "http://"+CameraCommand.getCameraIp()+CameraCommand.OTA_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        // OTAUpdate uploads through the Wi-Fi network that this finds.
        NetworkUtil.setProcessDefaultNetwork(1);
        // Created before the listeners are registered, so any click finds otaUpdate ready.
        otaUpdate =new OTAUpdate(this);
        button_ota = findViewById(R.id.button_ota);
        button_mode = findViewById(R.id.button_mode);
        button_update = findViewById(R.id.button_update);
        button_ota.setOnClickListener(this);
        button_mode.setOnClickListener(this);
        button_update.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_mode:
                toOtaMode();
                break;
            case R.id.button_ota:
                beganOta();
                break;
            case R.id.button_update:
                beganUpdate();
                break;
        }
    }




    public  class  GetFrimwareVersion extends AsyncTask<URL, Integer, String> {

        @Override
        protected String doInBackground(URL... params) {

            // This local url shadows the activity field; when the command URL is null the task
            // returns null and the log reads "null?".
            URL url= CameraCommand.commandOtaVersionUrl();

            if(url!=null){
                return  CameraCommand.sendRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("GetFrimwareVersion",s+"?");
        }
    }

    /**
     * 跳转到ota升级模式
     * */
    public  class  GoUpdateMode extends AsyncTask<URL, Integer, String> {

        @Override
        protected String doInBackground(URL... params) {

            URL url= CameraCommand.commandOtaModeUrl();

            if(url!=null){
                // The reply is discarded, so onPostExecute always receives null and logs "null?".
                CameraCommand.sendRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("GoUpdateMode",s+"?");
            // Runs only after the mode request has finished, or been skipped because the command
            // URL was null.
            otaUpdate.otaUpdate(url);

        }
    }

    /**
     * 执行ota升级
     * */
    public  class  GoUpdate extends AsyncTask<URL, Integer, String> {

        @Override
        protected String doInBackground(URL... params) {

            URL url= CameraCommand.commandOtaUpdateUrl();

            if(url!=null){
                CameraCommand.sendRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("GoUpdate",s+"?");


        }
    }


    /**
     * 进入ota升级模式
     * */
    private void toOtaMode(){
        new GoUpdateMode().execute();
    }

    /**
     * 获取固件版本
     * */
    private void beganOta(){
        new GetFrimwareVersion().execute();
    }
    /**
     * 执行升级
     * */
    private void beganUpdate(){
        new GoUpdate().execute();
    }
}
