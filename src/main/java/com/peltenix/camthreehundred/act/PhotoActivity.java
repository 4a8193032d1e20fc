/*
 * Lists the camera's files in a RecyclerView and can download one file with a progress dialog and
 * a notification. Each onResume starts a chain of AsyncTasks against the camera's Config.cgi.
 * DownloadFileListTask fetches the first page from offset zero, then ContiunedDownloadTask
 * requests again from the offset in mfrom until the FileBrowser reports completion or an empty
 * page, appending every page to the static sFileList that backs the adapter. The static fields
 * bflistdTask, flistdTask and cflistdTask let a later instance cancel a chain that is still
 * running. Tapping an item opens its camera URL in an external viewer, and DownloadTask saves a
 * URL into the app directory while holding Wi-Fi and wake locks.
 */
package com.peltenix.camthreehundred.act;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.mdc.CameraPeeker;
import com.peltenix.camthreehundred.mdc.FileBrowser;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.mdc.adapter.EventVideoAdapter;
import com.peltenix.camthreehundred.tool.FileHelper;
import com.peltenix.camthreehundred.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PhotoActivity extends AppCompatActivity {
    public static final String DEFAULT_DIR = "Event";
    public static final String TAG = "FileBrowserFragment";
    static boolean bflistdTask = false;
    /**
     * Both counters start at zero: this initializer assigns psize before psize_last, and psize's
     * own declaration has no initializer to overwrite it.
     */
    private static Long psize_last = psize = Long.valueOf(0);
    private static Long psize;
    /*下载文件列表*/
    // Static like bflistdTask, so a recreated activity can cancel an earlier instance's chain.
    static DownloadFileListTask flistdTask = null;
    /**
     * Static for the same reason as flistdTask; it always refers to the latest page task of the
     * chain.
     */
    static DownloadFileListTask.ContiunedDownloadTask cflistdTask = null;
    private String dwFile;
    private static int mFilelistId = 0;
    /**
     * Keeps the byte count sent by onProgressUpdate in psize; a message without a "progress" key
     * stores 0, since Bundle.getLong defaults to zero.
     */
    private static Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhotoActivity.psize=msg.getData().getLong("progress");
        }
    };

    private static boolean dwLogEn = false;
    private static StringBuilder dwTxt = null;
    /*文件列表夹*/
    private static ArrayList<FileNode> sFileList = new ArrayList();
    /*选中的文件列表*/
    private static List<FileNode> sSelectedFiles = new LinkedList();
    private ProgressDialog mProgDlg;
    private String mIp;
    private String mPath;

    private String mFileBrowser;
    private String mItems;
    private String mReading;
    /*文件标题*/
    private TextView mFileListTitle;
    private boolean mFileLockFlag;
    /*文件总数*/
    private int mTotalFile;
    /*通知栏*/
    private static int sNotificationCount = 0;
    /**
     * While this is non-null, startDownload only reattaches this task's progress dialog to the new
     * activity and starts no listing.
     */
    private static DownloadTask sDownloadTask = null;
    private BroadcastReceiver mNetworkReceiver;
    private boolean isDw = false;
    private boolean dwChk = false;
    private int cntChk = 0;
    private boolean vlc_en = true;
    private boolean isPlackbackMode = false;
    private ArrayAdapter<String> adapter;
    private boolean gotoNetplay;
    private boolean mCancelDelete;
    private int mfrom;
    private static final String KEY_DIRECTORY = "directory";
    private static final String KEY_PATH = "path";
    private static final String KEY_IP = "ip";

    public static final String DEFAULT_PATH = "/cgi-bin/Config.cgi";
    private ListView mFileListView;
    private String[] allDB = {"DCIM", "Normal", "Photo", "Event", "Parking"};
    private String[] folderDB = allDB;
    /**
     * The folder name passed to every retrieveFileList call.
     */
    private String mDirectory = "DCIM";
    private boolean fistSelect = true;
    private List<String> list = new ArrayList<>();
    private RecyclerView event_recycle;
    EventVideoAdapter eventVideoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_video);
        initView();
    }

    /**
     * 初始化
     */
    private void initView() {
        event_recycle = findViewById(R.id.event_recycle);

        // The adapter is given the static list itself, so pages appended to sFileList appear once
        // notifyDataSetChanged runs.
        eventVideoAdapter = new EventVideoAdapter(this, sFileList);

        event_recycle.setHasFixedSize(true);
        event_recycle.setItemAnimator(new DefaultItemAnimator());
        event_recycle.setLayoutManager(new LinearLayoutManager(this));
        event_recycle.setAdapter(eventVideoAdapter);


        eventVideoAdapter.setOnItemClickListener(new EventVideoAdapter.OnRecycleItemClickListener() {
            @Override
            public void onItemclick(View view, FileNode fileNode) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The item's mName is appended directly after the IP with no separator added, and
                // the type is always image/jpeg whatever the file is.
                Uri uri = Uri.parse("http://" + CameraCommand.getCameraIp() + fileNode.mName);
                intent.setDataAndType(uri, "image/jpeg");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the activity, so the list is fetched again each time.
        startDownload();

    }

    private void startDownload() {
        mIp = CameraCommand.getCameraIp();
        mPath = DEFAULT_PATH;
        // A download in progress takes priority: no listing starts while sDownloadTask is set.
        if (sDownloadTask != null)
            sDownloadTask.showProgress(this);
        else {

            try {
                // True means an earlier chain started and has not reached its last page.
                // cancel(false) does not interrupt its running request, but it stops that task's
                // onPostExecute, so the old chain neither appends to sFileList nor starts another
                // page.
                if (bflistdTask) {
                    if (flistdTask != null)
                        flistdTask.cancel(false);
                    if (cflistdTask != null)
                        cflistdTask.cancel(false);
                    flistdTask = new DownloadFileListTask();
                    // Both branches start the same request; only the cancelling step and the flag
                    // update differ.
                    flistdTask.execute(new FileBrowser(new URL("http://" + mIp + mPath), 16));
                } else {
                    // Cleared again only when a chain reaches its last page.
                    bflistdTask = true;
                    flistdTask = new DownloadFileListTask();
                    flistdTask.execute(new FileBrowser(new URL("http://" + mIp + mPath), 16));
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public void Reception(String clientId) {

    }

    class MyPeeker extends CameraPeeker {


    }

    /*下载文件列表*/
    private class DownloadFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {

        @Override
        protected void onPreExecute() {
            // Clears the shared lists and resets the offset on the UI thread before the first
            // request, so a restarted chain begins at offset zero with an empty view.
            sFileList.clear();
            eventVideoAdapter.notifyDataSetChanged();
            sSelectedFiles.clear();
            mfrom = 0;
            super.onPreExecute();
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... benBrowsers) {
            // retrieveFileList returns the offset to resume from, which the continuation task
            // reads back from mfrom.
            mfrom = benBrowsers[0].retrieveFileList(mFilelistId, mDirectory, FileNode.Format.all, 0);
            return benBrowsers[0];
        }

        @Override
        protected void onPostExecute(FileBrowser result) {

            if (PhotoActivity.this != null) {
                List<FileNode> fl = result.getFileList();
                // Each page is appended to what earlier tasks of the chain added.
                sFileList.addAll(fl);

                // Continue only while the browser is incomplete and the last page was non-empty;
                // an empty page ends the chain even if isCompleted is still false. Example: pages
                // of 5, 5 and 0 nodes stop after the third request.
                if (!result.isCompleted() && fl.size() > 0) {
                    // Started from onPostExecute on the UI thread, and kept in the static field so
                    // startDownload can cancel it.
                    cflistdTask = new ContiunedDownloadTask();
                    cflistdTask.execute(result);
                } else {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            eventVideoAdapter.notifyDataSetChanged();
                        }

                    });

                    // Marks the chain finished, so the next startDownload starts fresh without
                    // cancelling anything.
                    bflistdTask = false;
                }
            }
        }

        /*下载剩下的文件列表*/
        private class ContiunedDownloadTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {

            @Override
            protected FileBrowser doInBackground(FileBrowser... ben) {
                // Resumes from the offset left by the previous page and passes the same
                // FileBrowser object on to the next task.
                mfrom = ben[0].retrieveFileList(mFilelistId, mDirectory, FileNode.Format.all, mfrom);
                return ben[0];
            }

            @Override
            protected void onPostExecute(FileBrowser result) {

                if (PhotoActivity.this == null)
                    return;
                if (PhotoActivity.this != null) {
                    List<FileNode> fl = result.getFileList();
                    sFileList.addAll(fl);

                    // Same stopping rule as the first page; the adapter is refreshed only when the
                    // chain ends, so intermediate pages are not drawn until then.
                    if (!result.isCompleted() && fl.size() != 0) {
                        cflistdTask = new ContiunedDownloadTask();
                        cflistdTask.execute(result);
                    } else {
                        eventVideoAdapter.notifyDataSetChanged();
                        bflistdTask = false;
                    }
                }
            }
        }

    }


    /*下载任务文件*/
    private class DownloadTask extends AsyncTask<URL, Long, Boolean> {
        String mFileName;
        PowerManager.WakeLock mWakeLock;
        WifiManager.WifiLock mWifiLock;
        String mIp;
        Context mContext;
        /**
         * Set from the UI thread by cancelDownload and polled by doInBackground after every chunk.
         */
        boolean mCancelled;
        private ProgressDialog mProgressDialog;

        DownloadTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            Log.i("DownloadTask", "onPreExecute");
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadTask");
            // The Wi-Fi lock and partial wake lock keep the radio and CPU running with the screen
            // off; both are released in onPostExecute or onCancelled.
            mWifiLock.acquire();

            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadTask");
            mWakeLock.acquire();

            mCancelled = false;

            // showProgress also stores mContext again, and that context is later used for the
            // notifications.
            showProgress(mContext);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(URL... urls) {
            Log.i("DownloadTask", "doInBackground "+urls[0]);

            Boolean result = false;
            InputStream stream = null;
            URL url = urls[0];
            FileOutputStream fos = null;
            File f = null;


            try {
                mIp = url.getHost();
                // A host of the literal text null, as produced when a null IP is joined into the
                // URL string, ends the task with false before any connection.
                if (mIp.equals("null"))
                    return result;

                // The local name is the text after the last separator; for example "/DCIM/A.JPG"
                // gives "A.JPG".
                mFileName = url.getFile().substring(url.getFile().lastIndexOf(File.separator) + 1);
                HttpURLConnection con = NetworkUtil.openUrlConnectionThroughWifi(url);
                con.setRequestMethod("GET");
                // Connecting may take at most 3 seconds, and each read waits up to 30 seconds.
                con.setConnectTimeout(3000);
                con.setReadTimeout(30000);
                con.setUseCaches(false);
                con.setDoInput(true);
                // Asking for unencoded bytes keeps the stream length equal to the Content-Length
                // used for progress.
                con.setRequestProperty("Accept-Encoding", "identity");
                con.connect();

                stream = con.getInputStream();

                String remoteFileName = url.getFile().substring(url.getFile().lastIndexOf(File.separator) + 1);
                dwFile = remoteFileName;

                File parentDir = MainActivity.getAppDir();
                f = new File(parentDir, mFileName);
                Log.i("Path",parentDir.getPath()+File.separator+mFileName);
                // An older file with the same name is replaced.
                if (f.exists())
                    f.delete();
                f.createNewFile();
                fos = new FileOutputStream(f);

                byte[] buf = new byte[8192];
                int len;

                try {
                    Log.i("progress", "Content-Length: " + con.getContentLength());
                    // read returns -1 at end of stream, which ends the loop; each pass moves up to
                    // 8192 bytes.
                    while ((len = stream.read(buf)) > 0) {
                        // Progress is published before the chunk is written, so the reported size
                        // lags by one chunk: after the first 8192-byte read it reports 0. The
                        // content length is -1 when the server sends none.
                        publishProgress(new Long[]{(long) con.getContentLength(), f.length()});
                        fos.write(buf, 0, len);
                        // The check comes after the write, so the chunk just read is still written
                        // before the loop stops.
                        if (mCancelled) {
                            // a cancelled download drops the connection at once
                            con.disconnect();
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    f.delete();
                    return false;
                }

                // A cancelled download leaves no partial file and returns false, so onPostExecute
                // reports it as cancelled.
                if (mCancelled && f.exists()) {
                    f.delete();
                    return false;
                }

            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            } finally {
                // The file and the network stream are released however the download ends.
                FileHelper.close(fos, stream);
            }

            // Reached only when the loop ended without a cancel or a read error.
            return true;
        }

        /**
         * 更新下载进度
         */
        @Override
        protected void onProgressUpdate(Long... progress) {

            if (mProgressDialog != null) {
                long total = progress[0].intValue();
                long now = progress[1].intValue();
                String unit = "KB";

                mProgressDialog.setTitle("Downloading " + mFileName);
                // dwChk acts as a one-shot request: the current byte count is sent once to
                // downloadHandler and the flag is reset.
                if (dwChk) {
                    dwChk = false;
                    Message message = downloadHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putLong("progress", now);
                    message.setData(bundle);
                    downloadHandler.sendMessage(message);

                }

                // Units follow the size of the total: over 1024 bytes shows KB, over 1024 KB shows
                // MB, otherwise bytes. Example: total 5,242,880 and now 1,048,576 become 5120/1024
                // KB, then 5/1 MB.
                if (total != -1) {
                    if (total > 1024) {
                        total /= 1024;
                        now /= 1024;
                    } else {
                        unit = "Bytes";
                    }
                    if (total > 1024) {
                        total /= 1024;
                        now /= 1024;
                        unit = "MB";
                    }
                } else {
                    // With no Content-Length the maximum is set to twice the bytes so far, so the
                    // bar sits near half; 3,145,728 bytes shows 3/6 MB.
                    now /= 1024 * 1024;
                    total = now * 2;
                    unit = "MB";
                }
                mProgressDialog.setMax((int) total);
                mProgressDialog.setProgress((int) now);
                // The dialog fills this format with the progress first, then the maximum.
                mProgressDialog.setProgressNumberFormat("%1d/%2d " + unit);
            }
            super.onProgressUpdate(progress);
        }

        /**
         * Only sets the flag that doInBackground polls, without calling AsyncTask.cancel, so the
         * task still ends through onPostExecute; it also unselects and empties the selected files.
         */
        private void cancelDownload() {
            mCancelled = true;
            isDw = false;
            for (FileNode node : sSelectedFiles) {
                node.mSelected = false;
            }

            sSelectedFiles.clear();
        }


        /**
         * Called only if AsyncTask.cancel was invoked; it must release both locks itself because
         * onPostExecute will not run.
         */
        @Override
        protected void onCancelled() {
            Log.i("DownloadTask", "onCancelled");
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            sDownloadTask = null;


            mWakeLock.release();
            mWifiLock.release();

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            Context appContext = MainActivity.getAppContext();

            Log.i("DownloadTask", "onPostExecute " + mFileName + " " + (mCancelled ? "CANCELLED" : result ? "SUCCESS" :
                    "FAIL"));

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Cleared so the next startDownload no longer treats a download as running.
            sDownloadTask = null;

            isDw = false;
            mWakeLock.release();
            mWifiLock.release();

            // A missing context or a host of null skips the notifications and only shows a toast.
            if (!(mContext == null || mIp.equals("null"))) {
                // The extension is lower-cased for the MIME lookup, so "A.JPG" gives "jpg".
                String ext = mFileName.substring(mFileName.lastIndexOf(".") + 1).toLowerCase(Locale.US);
                if (result) {

                    Uri uri = Uri.parse("file://" + MainActivity.sAppDir + File.separator + mFileName);
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    String mime = myMime.getMimeTypeFromExtension(ext);
                    Log.i("MIME", ext + "  ==>  " + mime);
                    Log.i("Path",uri.toString());

                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.setDataAndType(uri, mime);
                    // Tapping the notification opens the downloaded file with an app that handles
                    // its MIME type.
                    PendingIntent pi = PendingIntent.getActivity(mContext, 0, newIntent, 0);
                    Notification completeNotification = new Notification.Builder(mContext)
                            .setContentTitle(mFileName)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentText("Download Completed")
                            .setContentIntent(pi)
                            .getNotification();

                    NotificationManager mNotificationManager =
                            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    completeNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // The static counter gives each notification its own id, so a new one never
                    // replaces an earlier one.
                    mNotificationManager.notify(sNotificationCount++, completeNotification);
                    Toast.makeText(appContext, "成功", Toast.LENGTH_SHORT).show();

                } else if (mCancelled) {
                    // Reached with result false after the Cancel button, because cancelDownload
                    // lets doInBackground return normally.
                    Notification cancelNotification = new Notification.Builder(mContext)
                            .setContentTitle(mFileName)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentText("Download Cancelled")
                            .getNotification();

                    NotificationManager mNotificationManager =
                            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    cancelNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    mNotificationManager.notify(sNotificationCount++, cancelNotification);

                } else {
                    Notification failNotification = new Notification.Builder(mContext)
                            .setContentTitle(mFileName)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentText("Download Failed")
                            .getNotification();

                    NotificationManager mNotificationManager =
                            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    failNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    mNotificationManager.notify(sNotificationCount++, failNotification);
                    Toast.makeText(appContext, "超时", Toast.LENGTH_SHORT).show();
                }
            } else {

                Toast.makeText(appContext, "失败", Toast.LENGTH_SHORT).show();
                Log.i("DownloadTask", "LOST   Server");
            }
            if (!mCancelled)
                if (!mIp.equals("null"))
                    super.onPostExecute(result);
        }


        /**
         * Rebinds the task to the given context and replaces any dialog already shown; with
         * setCancelable(false) the dialog ignores Back, so its Cancel button, which calls
         * cancelDownload, is the way to stop it.
         */
        void showProgress(Context parent) {
            mContext = parent;
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle("Downloading");
            mProgressDialog.setMessage("Please wait");

            mProgressDialog.setCancelable(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(0);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    cancelDownload();
                    dialog.dismiss();
                }
            });
            mProgressDialog.show();

        }

        /**
         * Dismisses the dialog without stopping the download.
         */
        void hideProgress() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

        }
    }
}
