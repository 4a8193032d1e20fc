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
import com.peltenix.camthreehundred.base.BaseAct;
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

/**
 * Most list and task state is static, so it outlives a recreated activity and is shared by every
 * instance.
 */
public class RecordVideoActivity extends BaseAct{
    EventVideoAdapter eventVideoAdapter;
    public static final String TAG = "FileBrowserFragment"; // Fragment tag
    private static final String KEY_IP = "ip"; // Camera IP string key
    private static final String KEY_PATH = "path"; // path string key
    public static final String DEFAULT_PATH = "/cgi-bin/Config.cgi"; // Default path
    private static final String KEY_DIRECTORY = "directory"; // directory string  key
    public static final String DEFAULT_DIR = "Event"; // Default directory
    /**
     * Directory name passed to every retrieveFileList call, for the first page and for each
     * continued page.
     */
    private String mDirectory = "DCIM";
    private String mIp;
    private String mPath;
    private String dwFile;
    private int cntChk = 0;

    /**
     * Offset returned by retrieveFileList. It is reset to 0 before the first page and fed back as
     * the start of each following page.
     */
    private int mfrom;
    private RecyclerView event_recycle;

    /**
     * List id passed to retrieveFileList. Nothing shown here changes it from 0.
     */
    private static int mFilelistId = 0;

    private static StringBuilder dwTxt = null;
    private static Long psize;
    /**
     * Chained assignment: psize and psize_last both start at 0L. psize is later overwritten by
     * downloadHandler.
     */
    private static Long psize_last = psize = 0L;

    /**
     * True from the start of a list fetch until its last page arrives, so startDownload knows a
     * chain may still be running.
     */
    static boolean bflistdTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_video);
        initView();
    }

    private void initView() {
        event_recycle = findViewById(R.id.event_recycle);
        // The adapter gets the static sFileList itself, so appending to that list and then calling
        // notifyDataSetChanged is enough to refresh the rows.
        eventVideoAdapter = new EventVideoAdapter(this,sFileList);
        event_recycle.setHasFixedSize(true);
        event_recycle.setItemAnimator(new DefaultItemAnimator());
        event_recycle.setLayoutManager(new LinearLayoutManager(this));
        event_recycle.setAdapter(eventVideoAdapter);
        eventVideoAdapter.setOnItemClickListener(new EventVideoAdapter.OnRecycleItemClickListener() {
            @Override
            public void onItemclick(View v, FileNode file) {
                // The click hands the chosen node, the camera IP and this activity to
                // EventVidoeActivity.downloadFile. mIp is already set, because startDownload runs
                // in onResume.
                EventVidoeActivity eventVidoeActivity = new EventVidoeActivity();
                eventVidoeActivity.downloadFile(RecordVideoActivity.this,mIp,file);
            }
        });
    }

    private static ArrayList<FileNode> sFileList = new ArrayList<FileNode>();
    private static List<FileNode> sSelectedFiles = new LinkedList<FileNode>();
    private static int sNotificationCount = 0;
    /**
     * Running file download, or null. It is cleared in onPostExecute and onCancelled, and
     * startDownload checks it.
     */
    private static DownloadTask sDownloadTask = null;


    @Override
    protected void onResume() {
        super.onResume();
        // Every resume fetches the file list again, unless a download is running.
        startDownload();
    }

    private void startDownload() {
        mIp = CameraCommand.getCameraIp();
        mPath = RecordVideoActivity.DEFAULT_PATH;
        // If there is a download task, show the progress dialog
        if (sDownloadTask != null) {
            // A running download keeps its task; only its dialog is rebuilt on this activity, and
            // no list fetch starts.
            sDownloadTask.showProgress(RecordVideoActivity.this);
        } else {
            try {
                if (!bflistdTask) {
                    bflistdTask = true;
                    flistdTask = new DownloadFileListTask();
                    flistdTask.execute(new FileBrowser(new URL("http://" + mIp + mPath), 16));
                } else {
                    // cancel(false) does not interrupt a running doInBackground, but AsyncTask
                    // then calls onCancelled instead of onPostExecute. So the old chain neither
                    // appends its page nor starts another continuation.
                    if(flistdTask != null)
                        flistdTask.cancel(false);
                    if(cflistdTask != null)
                        cflistdTask.cancel(false);
                    flistdTask = new DownloadFileListTask();
                    flistdTask.execute(new FileBrowser(new URL("http://" + mIp + mPath), 16));
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }


    // The asynchronous task to download a file
    private class DownloadTask extends AsyncTask<URL, Long, Boolean> {
        private ProgressDialog mProgressDialog;
        Context mContext;
        boolean mCancelled;
        WifiManager.WifiLock mWifiLock;
        PowerManager.WakeLock mWakeLock;
        String mIp;
        String mFileName;

        /**
         * The context is used to get the system services and to build the dialog. showProgress may
         * replace it later.
         */
        DownloadTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            Log.i("DownloadTask", "onPreExecute");
            // Both locks are taken before any network work. They are released only in onCancelled
            // or onPostExecute.
            WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadTask");
            mWifiLock.acquire();
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadTask");
            mWakeLock.acquire();
            mCancelled = false;
            showProgress(mContext);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(URL... url) {
            Boolean bSuccess = false;
            HttpURLConnection urlConnection = null;
            FileOutputStream fileOutput = null;
            InputStream inputStream = null;
            long totalSize = -1;
            Log.i("DownloadTask", "doInBackground " + url[0]);
            try {
                // If the URL was built from a null IP string, its host is literally "null". The
                // task then returns false without connecting, and onPostExecute shows only the
                // failure toast.
                mIp = url[0].getHost();
                if (mIp.equals("null")) {
                    return bSuccess;
                }
                // Takes the text after the last separator, so "/SD/Event/A.MOV" gives "A.MOV".
                mFileName = url[0].getFile().substring(url[0].getFile().lastIndexOf(File.separator)+1);
                urlConnection = NetworkUtil.openUrlConnectionThroughWifi(url[0]);
                urlConnection.setRequestMethod("GET");
                // Set timeout to 3 seconds
                urlConnection.setConnectTimeout(3000);
                // Set read timeout to 30 seconds
                urlConnection.setReadTimeout(30000);
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                // Asks for an uncompressed body, so the bytes read are the file bytes themselves.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.connect();

                // Connection was made, get input stream and ready the output stream
                inputStream = urlConnection.getInputStream();
                mFileName = url[0].getFile().substring(url[0].getFile().lastIndexOf(File.separator)+1);
                dwFile = mFileName;
                File rootDir = MainActivity.getAppDir();
                File file = new File(rootDir, mFileName);    // construct outfile

                Log.i("Path", rootDir.getPath() + File.separator + mFileName);
                // Any earlier copy with the same name is replaced, not resumed.
                if (file.exists()) {
                    file.delete();
                }

                file.createNewFile();
                fileOutput = new FileOutputStream(file);

                byte[] buffer = new byte[8192];
                int bytesIn;
                try {
                // Get the file data and write to the file
                    Log.i("progress", "Content-Length: " + Long.valueOf(urlConnection.getContentLength()));
                    // read returns -1 at end of stream. A 0 result also ends the loop.
                    while ((bytesIn = inputStream.read(buffer)) > 0) {
                        // Progress is published before the chunk is written, so file.length() lags
                        // by one chunk. getContentLength is -1 when the server sends no length.
                        Long[] progress = new Long[2];
                        totalSize = urlConnection.getContentLength();
                        progress[0] = totalSize;
                        progress[1] = file.length();
                        publishProgress(progress);
                        fileOutput.write(buffer, 0, bytesIn);

                        // The flag is checked once per 8192-byte chunk, so cancel takes effect
                        // after the current read.
                        if (mCancelled) {
                            urlConnection.disconnect();
                            break;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read or write error leaves no partial file behind.
                    file.delete();  // clean the partial file
                    return bSuccess;
                }

                // A user cancel deletes the partial file and returns false, and onPostExecute
                // reports it as cancelled.
                if (mCancelled) {
                    if (file.exists()) {
                        file.delete();
                    }
                    return bSuccess;
                }

            } catch (IOException e) {
                e.printStackTrace();
                return bSuccess;
            } finally {
                // The file, the stream and the connection are released however the download ends.
                FileHelper.close(fileOutput, inputStream);
                if (urlConnection != null) urlConnection.disconnect();
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if (mProgressDialog != null) {
                // progress[0] is the content length and progress[1] the bytes written, as the two
                // comments say; the local names do not match them.
                int downLoadedPos = progress[0].intValue();   // content length in bytes
                int fileLength = progress[1].intValue();   // bytes written so far
                String scale = "KB";
                int _progress, _max;
                mProgressDialog.setTitle("Downloading " + mFileName);

                // When dwChk is set, one message carries the bytes written to downloadHandler,
                // which stores them in psize. The flag is cleared at once, so each setting sends
                // one message.
                if(dwChk){
                    dwChk = false;

                    Message msg = downloadHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putLong("progress", fileLength);
                    msg.setData(b);
                    downloadHandler.sendMessage(msg);
                }
                // Known length: each step divides by 1024 while the total is above 1024. For
                // example, 5,242,880 total and 1,048,576 written gives 5120 and 1024 KB, then 5
                // and 1 MB, shown as 1/5 MB. An 800-byte file stays in Bytes.
                if(downLoadedPos != -1){
                    if (downLoadedPos > 1024) {
                        downLoadedPos = downLoadedPos / 1024;
                        fileLength = fileLength / 1024;
                        scale = "KB";
                    } else {
                        scale = "Bytes";
                    }
                    if (downLoadedPos > 1024) {
                        downLoadedPos = downLoadedPos / 1024;
                        fileLength = fileLength / 1024;
                        scale = "MB";
                    }
                    _progress = fileLength;
                    _max = downLoadedPos;
                }else {
                    // Content length unknown: show progress against twice the downloaded size
                    downLoadedPos = fileLength / (1024 * 1024);
                    fileLength = fileLength / (1024 * 1024) * 2;
                    scale = "MB";
                    _progress = downLoadedPos;
                    _max = fileLength;
                }

                mProgressDialog.setMax(_max);
                mProgressDialog.setProgress(_progress);
                // The format shows progress and then max, with the unit chosen above.
                mProgressDialog.setProgressNumberFormat("%1d/%2d " + scale);
            }

            super.onProgressUpdate(progress);
        }

        /**
         * This sets only this task's flag and does not call AsyncTask.cancel. The loop then stops
         * at the next chunk and onPostExecute still runs. The selection list is emptied and each
         * node's mSelected flag is cleared.
         */
        private void cancelDownload() {
            this.mCancelled = true;
            isDw = false;
            for (FileNode file : sSelectedFiles) {
                file.mSelected = false;
            }
            sSelectedFiles.clear();
        }

        /**
         * Reached only through AsyncTask.cancel. It dismisses the dialog, clears sDownloadTask and
         * releases both locks taken in onPreExecute.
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
        protected void onPostExecute(Boolean success) {
            // Toasts use the application context, while notifications use mContext.
            Context context = MainActivity.getAppContext();
            Log.i("DownloadTask", "onPostExecute " + mFileName + " " + (mCancelled ? "CANCELLED" : (success ? "SUCCESS" : "FAIL")));
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            sDownloadTask = null;
            isDw = false;
            mWakeLock.release();
            mWifiLock.release();
            // With no context, or with the "null" host, only a short failure toast is shown and no
            // notification is posted.
            if(mContext != null && !mIp.equals("null")) {
                // Lower-casing with Locale.US keeps the extension lookup independent of the device
                // locale, so "A.MOV" gives "mov".
                String suffix = mFileName.substring(mFileName.lastIndexOf(".") + 1).toLowerCase(Locale.US);
                if (!success) {
                    if (!mCancelled) {
                        Notification notification = new Notification.Builder(mContext)
                                .setContentTitle(mFileName)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentText("Download Failed")
                                .getNotification();
                        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        // The counter after ++ gives each notification its own id, so a new result
                        // does not replace an older one.
                        notificationManager.notify(sNotificationCount++, notification);
                        Toast.makeText(context, "超时", Toast.LENGTH_SHORT).show();
                    } else {
                        Notification notification = new Notification.Builder(mContext)
                                .setContentTitle(mFileName)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentText("Download Cancelled")
                                .getNotification();
                        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notificationManager.notify(sNotificationCount++, notification);
                        Toast.makeText(context, "取消", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // On success, the notification opens the saved file with ACTION_VIEW. The MIME
                    // type comes from the extension and is null when MimeTypeMap does not know it.
                    final Uri mediaPath = Uri.parse("file://" + MainActivity.sAppDir + File.separator + mFileName);
                    String fileFormat = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
                    Log.i("MIME", suffix +  "  ==>  " + fileFormat);
                    Log.i("Path", mediaPath.toString());

                    // Create notification that opens the file in a media viewer
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(mediaPath, fileFormat);
                    PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
                    Notification notification = new Notification.Builder(mContext)
                            .setContentTitle(mFileName)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentText("Download Completed")
                            .setContentIntent(pi)
                            .getNotification();
                    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(sNotificationCount++, notification);
                    Toast.makeText(context, "成功", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(context, "失败", Toast.LENGTH_SHORT).show();
                Log.i("DownloadTask", "LOST   Server");
            }
            if(!(mCancelled) && !mIp.equals("null"))
                super.onPostExecute(success);
        }

        /**
         * This rebinds the task to the given context. Any dialog still showing is dismissed and a
         * new one is built; it cannot be cancelled by back or outside touch, so only the Cancel
         * button calls cancelDownload.
         */
        void showProgress(Context context) {
            mContext = context;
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
                public void onClick(DialogInterface dialog, int which) {
                    cancelDownload();
                    dialog.dismiss();
                }
            });

            mProgressDialog.show();
        }

        /**
         * Dismisses and drops the dialog. Unlike showProgress, it creates none.
         */
        void hideProgress() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    // The asynchronous task to download list of files. Static like bflistdTask, so a recreated
    // activity can cancel the chain that an earlier instance started.
    static DownloadFileListTask flistdTask = null;
    /**
     * The current continuation task. It is kept so startDownload can cancel it along with
     * flistdTask.
     */
    static DownloadFileListTask.ContiunedDownloadTask cflistdTask = null;

    private class DownloadFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {

        /**
         * Clears the shown list, the selection and the offset before the first page, so a refetch
         * never mixes with old entries.
         */
        @Override
        protected void onPreExecute() {
            sFileList.clear();
            eventVideoAdapter.notifyDataSetChanged();
            sSelectedFiles.clear();
            mfrom = 0;
            super.onPreExecute();
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... browser) {
            // The first page starts at offset 0. The returned offset is where the next
            // continuation resumes.
            mfrom = browser[0].retrieveFileList(mFilelistId, mDirectory, FileNode.Format.all, 0);
            return browser[0];
        }

        @Override
        protected void onPostExecute(FileBrowser browser) {
            Context context = RecordVideoActivity.this;
            if(context == null) return;

            if(context != null) {
                List<FileNode> _files = browser.getFileList();
                sFileList.addAll(_files);
                // The chain goes on only while the browser reports more and this page held
                // entries. An empty page ends it even if the browser is not complete.
                if(!browser.isCompleted() && _files.size() > 0) {
                    cflistdTask = new ContiunedDownloadTask();
                    cflistdTask.execute(browser);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is told to refresh only after the last page, so the rows
                            // change once per fetch.
                            eventVideoAdapter.notifyDataSetChanged();
                        }
                    });

                    // Clearing the flag marks the chain finished, so the next startDownload skips
                    // cancelling.
                    bflistdTask = false;
                }
            }
        }

        /**
         * Each instance fetches a single page, because an AsyncTask can be executed only once; the
         * next page needs a fresh instance.
         */
        private class ContiunedDownloadTask extends AsyncTask<FileBrowser, Integer, FileBrowser>{
            @Override
            protected FileBrowser doInBackground(FileBrowser... browser) {
                // It continues from the offset the previous page returned, and stores the offset
                // for the page after this one.
                mfrom = browser[0].retrieveFileList(mFilelistId, mDirectory, FileNode.Format.all, mfrom);
                return browser[0];
            }
            @Override
            protected void onPostExecute(FileBrowser browser) {
                Context context = RecordVideoActivity.this;
                if(context == null) return;

                if(context != null) {
                    List<FileNode> _files = browser.getFileList();
                    sFileList.addAll(_files);
                    if(!browser.isCompleted() && _files.size() != 0) {
                        cflistdTask = new ContiunedDownloadTask();
                        cflistdTask.execute(browser);
                    } else {
                        // Already on the main thread in onPostExecute, so the adapter is notified
                        // directly.
                        eventVideoAdapter.notifyDataSetChanged();
                        bflistdTask = false;
                    }
                }
            }
        }
    }


    public void Reception(String reply) {

    }

    /**
     * A static handler, so the last reported byte count stays in psize regardless of which
     * activity instance is showing.
     */
    private static Handler downloadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            psize = b.getLong("progress");
        }
    };

    private static boolean dwLogEn = false;
    private boolean isDw = false;
    private boolean gotoNetplay;
    private boolean mCancelDelete;
    private TextView mFileListTitle;
    private boolean dwChk = false;
    private ListView mFileListView;
    private BroadcastReceiver mNetworkReceiver;
    private String mFileBrowser;
    private ProgressDialog mProgDlg;
    private boolean mFileLockFlag;
    private boolean vlc_en = true;
    private String mReading;
    private String mItems;
    private ArrayAdapter<String> adapter;

    private boolean isPlackbackMode = false;

    class MyPeeker extends CameraPeeker {
    }

    private int mTotalFile = 0;
    /**
     * Folder names; folderDB refers to this same array, not a copy.
     */
    private String[] allDB = { "DCIM", "Normal", "Photo", "Event", "Parking" };
    private String[] folderDB = allDB;

    private boolean fistSelect = true;
    private List<String> list = new ArrayList<String>();
}
