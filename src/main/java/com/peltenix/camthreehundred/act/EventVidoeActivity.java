package com.peltenix.camthreehundred.act;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one camera file, as tapped in RecordVideoActivity, into the app folder. It is used
 * as a plain object and is never started as a screen.
 */
public class EventVidoeActivity {
    private static final String TAG = "EventVidoeActivity";

    /**
     * Fetches http://ip + the node's camera path on a background thread into
     * MainActivity.getAppDir() under the path's last segment, replacing a file of that name.
     * Toasts when it starts and when it ends.
     */
    public void downloadFile(Context context, String ip, FileNode fileNode) {
        final Context appContext = context.getApplicationContext();
        final String fn = fileNode.mName.substring(fileNode.mName.lastIndexOf("/") + 1);
        final String uri = "http://" + ip + fileNode.mName;
        final File file = new File(MainActivity.getAppDir(), fn);
        Toast.makeText(appContext, context.getString(R.string.doload) + fn, Toast.LENGTH_SHORT).show();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return download(uri, file);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                Toast.makeText(appContext, success ? R.string.saved : R.string.fail, Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false and leaves no partial file when the camera cannot be reached or the reply is
     * not 200.
     */
    private static boolean download(String uri, File file) {
        HttpURLConnection connection = null;
        try {
            connection = NetworkUtil.openUrlConnectionThroughWifi(new URL(uri));
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, uri + " answered " + connection.getResponseCode());
                return false;
            }
            if (file.exists()) file.delete();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "download " + uri, e);
            file.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
