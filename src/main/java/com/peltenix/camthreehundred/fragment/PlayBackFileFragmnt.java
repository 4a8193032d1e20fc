/*
 * Lists recordings from two places and acts on them: files on a dashcam-style camera, fetched page
 * by page over HTTP through a FileBrowser pointed at the camera's Config.cgi, and files already
 * copied into the app directory, found by scanning that directory. Tapping either list stores the
 * item in Communs.FILE_NODE and sets Communs.CLICK_POS (0 for camera, 1 for local), then opens one
 * shared dialog whose rows play, download, delete, show the GPS track or share the item. A
 * download copies the camera file into the app directory under a name built from mTime, an "f" or
 * "r" letter chosen by Communs.mFilelistId and the extension. It then fetches the matching .gpsk
 * track and rescans the local list. onResume puts the camera in playback mode and reloads the
 * lists, and onPause sends the exit command; the static task, list and flag fields outlive any
 * single fragment instance.
 */
package com.peltenix.camthreehundred.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.NoGpsActivity;
import com.peltenix.camthreehundred.act.ShowImageActivity;
import com.peltenix.camthreehundred.act.TrajectoryActivity;
import com.peltenix.camthreehundred.base.BaseFragment;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.mdc.FileBrowser;
import com.peltenix.camthreehundred.mdc.FileBrowserModel;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.mdc.adapter.EventVideoAdapter;
import com.peltenix.camthreehundred.mdc.adapter.LocalFileAdapter;
import com.peltenix.camthreehundred.util.Communs;
import com.peltenix.camthreehundred.tool.FileHelper;
import com.peltenix.camthreehundred.util.NetworkUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements View.OnClickListener itself, so one onClick switch serves both the three category
 * buttons in the fragment layout and the five action rows of the item dialog.
 */
public class PlayBackFileFragmnt extends BaseFragment implements View.OnClickListener {

    private RecyclerView recycle_local_file;
    private RecyclerView recycle_sd_file;
    private ImageView imagebutton_video;
    private ImageView imagebutton_photo;
    private ImageView imagebutton_event;
    private RelativeLayout relative_download;
    private RelativeLayout relative_delete;
    private View view;
    private Dialog dialog_click;
    private View view_dialog;
    private RelativeLayout relative_palyback;
    private RelativeLayout relative_gps;
    private RelativeLayout relative_share;
    private View view_line;
    private View view_gps;
    private View view_share;
    private LocalFileAdapter localFileAdapter;
    /**
     * Files found in the app directory; LoadFileListTask refills it and LocalFileAdapter is built
     * on this same list object, so notifyDataSetChanged is enough to show changes.
     */
    private List<FileNode> localFilelist = new ArrayList<FileNode>();
    /**
     * True while a camera download runs; dwTimeThread loops on it, and cancelDownload and both
     * download tasks' onPostExecute clear it.
     */
    private boolean isDw = false;
    int i = 0;
    private dwTimeThread dwTimer = null;
    /**
     * When true, each download also starts a dwTimeThread that writes a per-second throughput log
     * next to the downloaded file.
     */
    private static boolean dwLogEn = false;
    /**
     * Seconds counted by dwTimeThread; it also divides the total for the average bitrate line.
     */
    private int cntChk = 0;
    /**
     * Set once a second by dwTimeThread to ask the next onProgressUpdate to post the current byte
     * count back through downloadHandler.
     */
    private boolean dwChk = false;
    /**
     * Byte count at the previous one-second sample, subtracted from psize to get that second's
     * delta.
     */
    private static Long psize_last = 0L;
    /**
     * Accumulated text of the throughput log; reused across downloads.
     */
    private static StringBuilder dwTxt = null;
    /**
     * Non-null while a camera download is running; startDownload then only re-shows its progress
     * dialog instead of listing files.
     */
    private static DownloadTask sDownloadTask = null;
    private static DownloadGpsTask gpsDownloadTask = null;
    /**
     * Camera file list shown by sdFileAdapter; being static, it keeps its contents across fragment
     * instances until the next listing clears it.
     */
    private static ArrayList<FileNode> sFileList = new ArrayList();
    private String mIp;
    private String mPath;
    /**
     * Task fetching the first page of a listing; cflistdTask fetches each following page.
     */
    DownloadFileListTask flistdTask = null;
    DownloadFileListTask.ContiunedDownloadTask cflistdTask = null;
    /**
     * Last path segment of the URL most recently downloaded, used as the base name of the
     * throughput log.
     */
    private String dwFile;
    /**
     * The item the dialog actions apply to, set by the click listeners of both lists.
     */
    private FileNode dwFileNode;
    /**
     * False until the first onResume; it decides whether resuming lists camera files or only
     * re-enters playback mode.
     */
    private boolean isPlackbackMode = false;
    /**
     * Indexed by filePosition: 0 is the video tab, 1 the photo tab and 2 the event tab, passed as
     * the directory to retrieveFileList.
     */
    private String[] mDirectory = {"Normal", "Photo", "Event"};
    private int filePosition = 0;
    private EventVideoAdapter sdFileAdapter;
    /**
     * Paging offset that retrieveFileList returns and that the next page request passes back in;
     * reset to 0 when a new listing starts.
     */
    private int mfrom;
    /**
     * True from the start of a listing chain until its last page arrives; startDownload uses it to
     * cancel a chain still running before starting another.
     */
    static boolean bflistdTask = false;
    private RelativeLayout relative_all_file;
    /**
     * Bytes received, as last posted through downloadHandler; dwTimeThread reads it each second.
     */
    private static Long psize = 0L;
    boolean isFirst = true;
    /**
     * Receives the byte count posted from DownloadTask.onProgressUpdate and stores it in psize,
     * where dwTimeThread reads it from its own thread.
     */
    private static Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            psize = msg.getData().getLong("progress");
        }
    };

    /**
     * Main-thread refresh for both lists: what 0 refreshes the local list and what 1 the camera
     * list, each building its adapter on the first message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (localFileAdapter == null) {
                        initAdapter();
                    } else {
                        localFileAdapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    if (sdFileAdapter == null) {
                        initSdFileAdapter();
                    } else {
                        sdFileAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_playback_file, container, false);
        // initView reads views from view, so it must run after the inflate.
        initView();
        return view;
    }

    private void initView() {
        recycle_local_file = view.findViewById(R.id.recycle_local_file);
        recycle_sd_file = view.findViewById(R.id.recycle_sd_file);
        imagebutton_video = view.findViewById(R.id.imagebutton_video);
        imagebutton_photo = view.findViewById(R.id.imagebutton_photo);
        imagebutton_event = view.findViewById(R.id.imagebutton_event);
        relative_all_file = view.findViewById(R.id.relative_all_file);

        imagebutton_video.setOnClickListener(this);
        imagebutton_photo.setOnClickListener(this);
        imagebutton_event.setOnClickListener(this);
        // The camera-list adapter is built here, before any listing task, because
        // DownloadFileListTask.onPreExecute calls notifyDataSetChanged on it.
        initSdFileAdapter();
    }

    /**
     * Builds the action dialog once and reuses it; on each show, row visibility is set again from
     * CLICK_POS, because the same dialog serves both lists.
     */
    private void initDialog() {
        if (dialog_click == null) {
            dialog_click = new Dialog(getActivity(), R.style.MyDialog);
            view_dialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_local_click_view, null);
            relative_palyback = view_dialog.findViewById(R.id.relative_palyback);
            relative_download = view_dialog.findViewById(R.id.relative_dwonload);
            relative_delete = view_dialog.findViewById(R.id.relative_delete);
            relative_gps = view_dialog.findViewById(R.id.relative_gps);
            relative_share = view_dialog.findViewById(R.id.relative_share);
            view_line = view_dialog.findViewById(R.id.view_line);
            view_gps = view_dialog.findViewById(R.id.view_gps);
            view_share = view_dialog.findViewById(R.id.view_share);
            relative_delete.setOnClickListener(this);
            relative_download.setOnClickListener(this);
            relative_palyback.setOnClickListener(this);
            relative_gps.setOnClickListener(this);
            relative_share.setOnClickListener(this);
            dialog_click.setContentView(view_dialog);
            dialog_click.show();
        } else {
            dialog_click.show();
        }
        // Local file: sharing and GPS are offered, and download is hidden because the file is
        // already on the phone.
        if (Communs.CLICK_POS == 1) {
            view_share.setVisibility(View.VISIBLE);
            relative_share.setVisibility(View.VISIBLE);
            relative_download.setVisibility(View.GONE);
            view_line.setVisibility(View.GONE);
            relative_gps.setVisibility(View.VISIBLE);
            view_gps.setVisibility(View.VISIBLE);
        } else {
            view_share.setVisibility(View.GONE);
            relative_share.setVisibility(View.GONE);
            relative_download.setVisibility(View.VISIBLE);
            view_line.setVisibility(View.VISIBLE);
            // Camera file: photos have no GPS track, so the GPS row is hidden on the photo tab
            // (filePosition 1) or for any jpeg item, and shown for videos.
            if (filePosition == 1 || Communs.FILE_NODE.mFormat.equals(FileNode.Format.jpeg)) {
                relative_gps.setVisibility(View.GONE);
                view_gps.setVisibility(View.GONE);
            } else {
                relative_gps.setVisibility(View.VISIBLE);
                view_gps.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isPlackbackMode) {
            isPlackbackMode = true;
            startDownload();
        } else {
            new EnterPlaybackMode().execute();
        }
        // The local list is cleared and rescanned on every resume; the serial executor keeps this
        // scan in order behind other scans.
        localFilelist.clear();
        new LoadFileListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the camera to leave playback mode whenever the fragment stops being in the
        // foreground.
        new ExitPlaybackMode().execute();
    }

    /**
     * Called from handler on the first local scan result, so the local RecyclerView gets its
     * adapter only once files have been scanned.
     */
    private void initAdapter() {
        localFileAdapter = new LocalFileAdapter(getActivity(), localFilelist);
        recycle_local_file.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycle_local_file.setHasFixedSize(true);
        recycle_local_file.setItemAnimator(new DefaultItemAnimator());
        recycle_local_file.setAdapter(localFileAdapter);
        localFileAdapter.setOnItemClickListener(new LocalFileAdapter.OnRecycleItemClickListener() {
            @Override
            public void onItemclick(View view, FileNode fileNode) {
                Communs.FILE_NODE = fileNode;
                // 1 marks a local item; initDialog, startPlayback and deleteFile branch on this
                // value.
                Communs.CLICK_POS = 1;
                dwFileNode = fileNode;
                initDialog();
                // Keeps a single selection: only the item whose name matches the tapped one stays
                // marked, and every other item is cleared.
                for (FileNode playback : localFilelist) {
                    if (playback.mName.equals(fileNode.mName)) {
                        playback.mSelected = true;
                    } else {
                        playback.mSelected = false;
                    }
                }
                localFileAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Camera-list counterpart of initAdapter, bound to the static sFileList; it sets CLICK_POS to
     * 0 so the dialog offers download instead of share.
     */
    private void initSdFileAdapter() {
        sdFileAdapter = new EventVideoAdapter(getActivity(), sFileList);
        recycle_sd_file.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycle_sd_file.setHasFixedSize(true);
        recycle_sd_file.setItemAnimator(new DefaultItemAnimator());
        recycle_sd_file.setAdapter(sdFileAdapter);
        sdFileAdapter.setOnItemClickListener(new EventVideoAdapter.OnRecycleItemClickListener() {
            @Override
            public void onItemclick(View view, FileNode fileNode) {
                Communs.FILE_NODE = fileNode;
                dwFileNode = fileNode;
                Communs.CLICK_POS = 0;
                initDialog();
                for (FileNode fileNode1 : sFileList) {
                    if (fileNode1.mName.equals(fileNode.mName)) {
                        fileNode1.mSelected = true;
                    } else {
                        fileNode1.mSelected = false;

                    }
                }
                sdFileAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each tab updates its icons, sets filePosition and then relists. filePosition must be
            // set before startDownload, because the listing task reads mDirectory[filePosition].
            case R.id.imagebutton_video:
                videoUI();
                filePosition = 0;
                startDownload();
                break;
            case R.id.imagebutton_photo:
                phtotUI();
                filePosition = 1;
                startDownload();
                break;
            case R.id.imagebutton_event:
                eventUI();
                filePosition = 2;
                startDownload();
                break;
            // Downloads the item chosen in the dialog; the dialog is dismissed afterwards whether
            // or not the download started.
            case R.id.relative_dwonload:
                beginDwonload(dwFileNode);
                if (dialog_click != null && dialog_click.isShowing()) {
                    dialog_click.dismiss();
                }
                break;
            case R.id.relative_delete:
                deleteFile();
                if (dialog_click != null && dialog_click.isShowing()) {
                    dialog_click.dismiss();
                }
                break;
            case R.id.relative_palyback:
                startPlayback(dwFileNode);
                if (dialog_click != null && dialog_click.isShowing()) {
                    dialog_click.dismiss();
                }
                break;
            // Communs.GOOGLE_ENABLE chooses between the trajectory map screen and the screen used
            // without map support.
            case R.id.relative_gps:
                if (Communs.GOOGLE_ENABLE) {
                    startActivity(new Intent(getActivity(), TrajectoryActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), NoGpsActivity.class));
                }
                if (dialog_click != null && dialog_click.isShowing()) {
                    dialog_click.dismiss();
                }
                break;
            // The dialog is closed first so the share chooser opens over the list.
            case R.id.relative_share:
                if (dialog_click != null && dialog_click.isShowing()) {
                    dialog_click.dismiss();
                }
                startShare(dwFileNode);
                break;
        }
    }

    private void startShare(FileNode dwFileNode) {
        // For local items mName holds the full path, since LoadFileListTask builds each FileNode
        // from file.getPath().
        File file = new File(dwFileNode.mName);
        if (dwFileNode.mFormat.equals(FileNode.Format.jpeg)) {
            Intent share = new Intent();
            String uriText = insertImageToSystem(getContext(), file.getPath(), dwFileNode.mName);
            // No gallery entry (unreadable photo, or the media store refused it): nothing to share.
            if (TextUtils.isEmpty(uriText)) {
                Toast.makeText(getContext(), R.string.fail, Toast.LENGTH_SHORT).show();
                return;
            }
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriText));
            Log.e("shareUrl", "" + Uri.parse(file.getAbsolutePath()));
            share.setType("image/*");
            startActivity(Intent.createChooser(share, "Share"));
        } else {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority string must match the one declared for the app's FileProvider, or
                // getUriForFile throws.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.peltenix.camthreehundred.fileprovider", file));
            } else {
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            share.setType("video/*");
            startActivity(Intent.createChooser(share, "Share"));
        }
    }

    /**
     * Camera photos open in an external viewer straight from the camera's HTTP URL, and local
     * photos open in ShowImageActivity. Videos from either list replace the v_video container with
     * a new VideoPlayFragment, given no arguments; the chosen node is left in Communs.FILE_NODE.
     */
    private void startPlayback(FileNode fileNode) {
        if (Communs.CLICK_POS == 0) {
            Communs.FILE_NODE = fileNode;
            if (fileNode.mFormat.equals(FileNode.Format.jpeg)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("http://" + CameraCommand.getCameraIp() + fileNode.mName), "image/jpeg");
                startActivity(intent);
            } else {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.v_video, new VideoPlayFragment());
                transaction.commit();
            }
        } else {
            File file = new File(fileNode.mName);
            if (fileNode.mFormat.equals(FileNode.Format.jpeg)) {
                // The path is handed over through ShowImageActivity.newInstance before the
                // activity itself is started.
                ShowImageActivity.newInstance(file.getPath());
                Intent intent = new Intent(getActivity(), ShowImageActivity.class);
                startActivity(intent);
            } else {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.v_video, new VideoPlayFragment());
                transaction.commit();
            }
        }
    }


    /**
     * Camera files are deleted through an HTTP command in CameraDeleteFile, and the list updates
     * when it returns. Local files are deleted at once and removed from the list.
     */
    private void deleteFile() {
        if (Communs.CLICK_POS == 0) {
            if (dwFileNode != null) {
                new CameraDeleteFile().execute();
            }
        } else {
            if (dwFileNode != null) {
                File file = new File(dwFileNode.mName);
                if (file.exists()) {
                    file.delete();
                }
                // Removal goes by FileNode equality on the same object the click listener stored,
                // so the adapter drops that row.
                localFilelist.remove(dwFileNode);
                localFileAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The title argument is passed empty; downloadFile takes the dialog title from the file name
     * instead.
     */
    private void beginDwonload(FileNode fileNode) {
        downloadFile(getActivity(), "", fileNode);
    }

    private void videoUI() {
        imagebutton_video.setImageResource(R.drawable.video_blue_icon);
        imagebutton_photo.setImageResource(R.drawable.photo_white_icon);
        imagebutton_event.setImageResource(R.drawable.event_white_icon);
    }

    private void phtotUI() {
        imagebutton_video.setImageResource(R.drawable.video_white_icon);
        imagebutton_photo.setImageResource(R.drawable.photo_blue_icon);
        imagebutton_event.setImageResource(R.drawable.event_white_icon);
    }

    private void eventUI() {
        imagebutton_video.setImageResource(R.drawable.video_white_icon);
        imagebutton_photo.setImageResource(R.drawable.photo_white_icon);
        imagebutton_event.setImageResource(R.drawable.event_blue_icon);
    }

    /**
     * Lists the camera files of the current tab. If a download is running, it only re-shows that
     * download's progress dialog on the current activity and leaves the list as it is.
     */
    private void startDownload() {
        mIp = CameraCommand.getCameraIp();
        mPath = "/cgi-bin/Config.cgi";
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (sDownloadTask != null) {
                sDownloadTask.showProgress(activity);
            } else {
                try {
                    // With no listing chain running, it starts one and sets the flag.
                    if (!bflistdTask) {
                        bflistdTask = true;
                        flistdTask = new DownloadFileListTask();
                        flistdTask.execute(new FileBrowser(new URL("http://" + mIp + mPath), 16));
                    } else {
                        // A chain is still running: cancel(false) lets any page request in
                        // progress finish but makes AsyncTask skip its onPostExecute, so the old
                        // chain neither appends pages nor schedules more, and a fresh chain
                        // starts.
                        if (flistdTask != null) {
                            flistdTask.cancel(false);
                        }
                        if (cflistdTask != null) {
                            cflistdTask.cancel(false);
                        }
                        flistdTask = new DownloadFileListTask();
                        flistdTask.execute(new FileBrowser(new URL("http://" + mIp + mPath), 16));
                    }
                } catch (MalformedURLException e) {
                    // No listing task will run to re-enable the buttons, so it is done here.
                    e.printStackTrace();
                    Communs.BUTTON_ENABLE = true;
                }
            }
        }
    }

    /**
     * fn, the last segment of the camera path, titles the dialog. If the file already exists in the
     * app directory under the name DownloadTask gives it, the user is asked first; answering yes
     * deletes it and starts the download.
     * Downloads run on THREAD_POOL_EXECUTOR so they do not wait behind listing tasks, which use
     * execute() and therefore the serial executor.
     */
    public void downloadFile(Context context, String title, final FileNode fileNode) {
        fileNode.mSelected = false;
        // Last path segment, e.g. "/dir/sub/clip.MP4" gives "clip.MP4".
        final String fn = fileNode.mName.substring(fileNode.mName.lastIndexOf("/") + 1);
        final String uri = "http://" + CameraCommand.getCameraIp() + fileNode.mName;
        File appDir = MainActivity.getAppDir();
        // Same naming rule as DownloadTask uses: for an mTime value t, mFilelistId 0 and an mp4
        // node, the file is t + "f.MP4"; for a jpeg with mFilelistId 1 it is t + "r.JPG".
        final File file = new File(appDir, fileNode.mTime + (Communs.mFilelistId == 0 ? "f" : "r")
                + (fileNode.mFormat.equals(FileNode.Format.jpeg) ? ".JPG" : ".MP4"));
        if (file.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(fn);
            dialog.setMessage(getString(R.string.deleteit));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            file.delete();
                            try {
                                // isDw is set before the timer thread starts so its while loop
                                // runs from the first check.
                                isDw = true;
                                if (dwLogEn) {
                                    dwTimer = new dwTimeThread();
                                    dwTimer.start();
                                }
                                // Kept in the static field so startDownload can find the running
                                // task and re-show its progress.
                                sDownloadTask = (DownloadTask) new DownloadTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(uri));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();

                            }
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else {
            try {
                sDownloadTask = (DownloadTask) new DownloadTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(uri));
                isDw = true;
                if (dwLogEn) {
                    dwTimer = new dwTimeThread();
                    dwTimer.start();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public void downloadGpskFile(Context context, String title, final FileNode fileNode) {
        fileNode.mSelected = false;
        // The track's URL is the video's camera path with "MP4" replaced by "gpsk", e.g.
        // "/dir/clip.MP4" becomes "/dir/clip.gpsk"; replace substitutes every occurrence in the
        // path.
        final String uri = "http://" + CameraCommand.getCameraIp() + fileNode.mName.replace("MP4", "gpsk");
        try {
            gpsDownloadTask = (DownloadGpsTask) new DownloadGpsTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(uri));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the camera's exit-playback command in the background; the response is returned but not
     * used.
     */
    private class ExitPlaybackMode extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            // When commandExitPlayback yields no URL, nothing is sent and the task returns null.
            URL url = CameraCommand.commandExitPlayback();
            if (url != null) {
                String result = CameraCommand.sendRequest(url);
                return result;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }


    /**
     * Sends the enter-playback command, and after it returns lists camera files if that has not
     * happened yet.
     */
    private class EnterPlaybackMode extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandEnterPlayback();
            if (url != null) {
                String result = CameraCommand.sendRequest(url);
                return result;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Lists camera files only if no earlier resume did, then records that playback mode is
            // entered.
            if (!isPlackbackMode) {
                startDownload();
            }
            isPlackbackMode = true;
            super.onPostExecute(s);
        }
    }

    /**
     * Samples download progress once a second while isDw is true and appends one line per second,
     * then writes everything to dwFile + ".txt" in the app directory.
     */
    private class dwTimeThread extends Thread {
        public void run() {
            cntChk = 0;
            psize_last = 0L;
            if (null != dwTxt)
                dwTxt.delete(0, dwTxt.capacity());
            if (null == dwTxt)
                dwTxt = new StringBuilder("download");

            while (isDw) {
                // Asks onProgressUpdate to post the current size through downloadHandler, which
                // updates psize before the next sample.
                dwChk = true;
                try {
                    Thread.sleep(1000);
                    // Second 0 only starts the count; deltas are logged from the second wake-up
                    // on, each covering one full interval.
                    if (cntChk > 0) {
                        // Bitrate is bytes / 1024 / 125: 256000 bytes in a second gives 250, then
                        // 2.0 Mbps.
                        dwTxt.append("\nSecond "
                                + cntChk
                                + "   received: "
                                + (psize - psize_last)
                                + "bytes" + ", " + "bitrate="
                                + (psize - psize_last) / 1024f / 125f
                                + "Mbps");
                        // The current total becomes the base for the next second's delta.
                        psize_last = psize;
                    }
                    cntChk++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs once isDw turns false, when the download ends or is cancelled.
            try {
                File filePath = MainActivity.getAppDir();
                Log.i("Path", filePath.getPath() + File.separator + dwFile);
                FileWriter fileWriter = new FileWriter(filePath.getPath() + File.separator + dwFile + ".txt", false);
                BufferedWriter bw = new BufferedWriter(fileWriter);
                bw.write(dwTxt.toString());
                bw.newLine();
                // Average uses the same scale, applied to the whole received size and divided by
                // the seconds counted.
                bw.write("Average bitrate = " + (psize / 1024f / 125f) / cntChk + "Mbps");
                bw.newLine();
                bw.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the dialog's camera file through the camera's single-file delete command, then drops
     * it from the camera list.
     */
    private class CameraDeleteFile extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            if (dwFileNode != null) {
                // The command URL is built from the camera path in mName; with no URL, nothing is
                // sent.
                URL url = CameraCommand.commandSetdeletesinglefileUrl(dwFileNode.mName);
                if (url != null) {
                    String result = CameraCommand.sendRequest(url);
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The row is removed once the request returns, whatever the camera answered.
            sFileList.remove(dwFileNode);
            sdFileAdapter.notifyDataSetChanged();
            super.onPostExecute(s);
        }
    }

    /**
     * Fetches the first page of the current tab's camera listing and, while more remain, chains
     * ContiunedDownloadTask for each further page, appending every page to sFileList.
     */
    private class DownloadFileListTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {
        @Override
        protected void onPreExecute() {
            // Clears the shown list and rewinds the offset so the listing starts at the first
            // entry; buttons stay disabled until the chain ends.
            sFileList.clear();
            sdFileAdapter.notifyDataSetChanged();
            mfrom = 0;
            Communs.BUTTON_ENABLE = false;
            super.onPreExecute();
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... params) {
            // Runs off the main thread; retrieveFileList returns the offset from which the next
            // page must be requested.
            mfrom = params[0].retrieveFileList(Communs.mFilelistId, mDirectory[filePosition], FileNode.Format.all, 0);
            return params[0];
        }


        @Override
        protected void onPostExecute(FileBrowser result) {
            FragmentActivity activity = getActivity();
            // When the fragment is detached the chain stops here; bflistdTask stays true, so the
            // next startDownload takes the cancel-and-restart branch.
            if (activity == null)
                return;

            if (activity != null) {
                List<FileNode> fileNodes = result.getFileList();
                sFileList.addAll(fileNodes);
                sdFileAdapter.notifyDataSetChanged();

                // Another page is requested only if the listing is not complete and this page had
                // entries; an empty page ends the chain even when isCompleted is false.
                if (!result.isCompleted() && fileNodes.size() > 0) {
                    cflistdTask = new ContiunedDownloadTask();
                    cflistdTask.execute(result);
                } else {
                    // The chain is finished: the flag is cleared and buttons are re-enabled.
                    bflistdTask = false;
                    Communs.BUTTON_ENABLE = true;
                    String str = "请求到了所有的数据";
                    Log.e("执行完成", "" + str);
                }
            }
        }

        /**
         * Fetches one more page from the mfrom offset left by the previous page and chains itself
         * in the same way. Being started with execute(), pages run one after another on the serial
         * executor.
         */
        private class ContiunedDownloadTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {

            @Override
            protected FileBrowser doInBackground(FileBrowser... params) {
                // mfrom is a fragment field, so each page continues where the previous one
                // stopped.
                mfrom = params[0].retrieveFileList(Communs.mFilelistId, mDirectory[filePosition],
                        FileNode.Format.all, mfrom);
                return params[0];
            }

            @Override
            protected void onPostExecute(FileBrowser result) {
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return;
                if (activity != null) {
                    List<FileNode> fileNodes = result.getFileList();
                    sFileList.addAll(fileNodes);
                    sdFileAdapter.notifyDataSetChanged();
                    // Same stop rule as the first page: done when complete or when a page comes
                    // back empty.
                    if (!result.isCompleted() && fileNodes.size() != 0) {
                        cflistdTask = new ContiunedDownloadTask();
                        cflistdTask.execute(result);
                    } else {
                        bflistdTask = false;
                        Communs.BUTTON_ENABLE = true;
                    }
                }
            }
        }

    }


    /**
     * Copies one camera file into the app directory while holding Wi-Fi and CPU wake locks and
     * showing a cancellable progress dialog. On success it rescans the local list; after any
     * attempt that reached the camera it requests the matching .gpsk track.
     */
    private class DownloadTask extends AsyncTask<URL, Long, Boolean> {
        String mFileName;
        Context mContext;
        String mIp;
        WifiManager.WifiLock mWifiLock;
        PowerManager.WakeLock mWakeLock;
        boolean mCancelled;
        /**
         * Starts at 0 in every new task, so each task posts its notification with id 0, which
         * replaces any earlier notification posted with that id.
         */
        private int sNotificationCount = 0;
        private ProgressDialog mProgressDialog;


        DownloadTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Keep Wi-Fi and the CPU awake while the file is being downloaded.
            mWifiLock = ((WifiManager) mContext.getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "DownloadTask");
            mWifiLock.acquire();

            PowerManager powerManager = (PowerManager) mContext.getSystemService(
                    Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "DownloadTask");
            mWakeLock.acquire();

            mCancelled = false;
            // The dialog is shown on the main thread before the background copy begins.
            showProgress(mContext);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(URL... urls) {
            InputStream input = null;
            FileOutputStream output = null;
            File file = null;
            HttpURLConnection urlConnection = null;
            try {
                mIp = urls[0].getHost();
                if (mIp.equals("null")) {
                    return false;
                }
                mFileName = urls[0].getFile().substring(
                        urls[0].getFile().lastIndexOf(File.separator) + 1);

                urlConnection = NetworkUtil.openUrlConnectionThroughWifi(urls[0]);
                urlConnection.setRequestMethod("GET");
                // Connection setup must succeed within 3 s, and each read may wait up to 30 s.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);

                // Request the file without compression
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.connect();
                input = urlConnection.getInputStream();

                mFileName = urls[0].getFile().substring(urls[0].getFile().lastIndexOf(File.separator) + 1);
                // Remembered for dwTimeThread, which names its log after it.
                dwFile = mFileName;

                File filePath = MainActivity.getAppDir();
                // The target name comes from Communs.FILE_NODE, not from the URL, so it matches
                // the name downloadFile checked when it asked about replacing the file.
                if (Communs.FILE_NODE.mFormat.equals(FileNode.Format.jpeg)) {
                    if (Communs.mFilelistId == 0) {
                        file = new File(filePath, Communs.FILE_NODE.mTime + "f.JPG");
                    } else {
                        file = new File(filePath, Communs.FILE_NODE.mTime + "r.JPG");
                    }
                } else {
                    if (Communs.mFilelistId == 0) {
                        file = new File(filePath, Communs.FILE_NODE.mTime + "f.MP4");
                    } else {
                        file = new File(filePath, Communs.FILE_NODE.mTime + "r.MP4");

                    }
                }
                // Any earlier copy is removed so the new file starts empty.
                if (file.exists()) {
                    file.delete();
                }

                file.createNewFile();
                output = new FileOutputStream(file);

                byte data[] = new byte[8192];
                int count;
                try {
                    Log.i("progress", "Content-Length: "
                            + urlConnection.getContentLength());
                    // Each chunk reports the content length and the file size before the write, so
                    // the shown progress trails the bytes read by one chunk.
                    while ((count = input.read(data)) > 0) {
                        publishProgress((long) urlConnection.getContentLength(), file.length());
                        output.write(data, 0, count);
                        // Cancellation is checked after each chunk; disconnecting stops the
                        // transfer.
                        if (mCancelled) {
                            urlConnection.disconnect();
                            break;
                        }
                    }

                    // A cancelled download leaves no partial file behind.
                    if (mCancelled && file.exists()) {
                        file.delete();
                        return false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure part-way through also deletes the partial file.
                    file.delete();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Failures while connecting or creating the file end here; no partial data has
                // been written yet.
                return false;
            } finally {
                // The file, the stream and the connection are released however the download ends.
                FileHelper.close(output, input);
                if (urlConnection != null) urlConnection.disconnect();
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if (mProgressDialog != null) {
                // progress[0] is the Content-Length, -1 when the server sent none; progress[1] is
                // the bytes written so far.
                int contntlength = progress[0].intValue();
                int dsize = progress[1].intValue();
                mProgressDialog.setTitle(getString(R.string.doload) + mFileName);

                // Answers dwTimeThread's once-a-second request with the current size; the flag is
                // cleared so only one message goes per request.
                if (dwChk) {
                    dwChk = false;
                    Message msg = downloadHandler.obtainMessage();
                    Bundle data = new Bundle();
                    data.putLong("progress", dsize);
                    msg.setData(data);
                    downloadHandler.sendMessage(msg);
                }

                // Scales both numbers to a unit: a length of 5242880 bytes with 1048576 written
                // shows as 1/5 MB, 2048 bytes with 1024 written as 1/2 KB, and 800 bytes stays in
                // Bytes.
                String progressNumberFormat = "KB";
                if (contntlength != -1) {
                    long max = contntlength;
                    long prog = dsize;
                    progressNumberFormat = "KB";
                    if (max > 1024) {
                        max /= 1024;
                        prog /= 1024;
                    } else {
                        progressNumberFormat = "Bytes";
                    }
                    if (max > 1024) {
                        max /= 1024;
                        prog /= 1024;
                        progressNumberFormat = "MB";
                    }
                    mProgressDialog.setMax((int) max);
                    mProgressDialog.setProgress((int) prog);
                } else {
                    // Unknown length: show the received size against twice its value
                    long prog = dsize / 1024 / 1024;
                    mProgressDialog.setMax((int) prog * 2);
                    mProgressDialog.setProgress((int) prog);
                }
                // ProgressDialog fills the first placeholder with progress and the second with
                // max.
                mProgressDialog.setProgressNumberFormat("%1d/%2d " + progressNumberFormat);
            }
            super.onProgressUpdate(progress);
        }

        /**
         * Runs from the dialog's Cancel button; the copy loop sees mCancelled after its next
         * chunk, and isDw going false ends dwTimeThread's loop.
         */
        private void cancelDownload() {
            mCancelled = true;
            isDw = false;
        }

        @Override
        protected void onCancelled() {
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
            // The application context is used for toasts so they show even if this task's context
            // is gone.
            Context appContext = MainActivity.getAppContext();

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Clearing the static reference lets startDownload list files again instead of
            // re-showing progress.
            sDownloadTask = null;
            isDw = false;
            mWakeLock.release();
            mWifiLock.release();

            // A missing context or an unknown camera IP is reported only as a failure toast, with
            // no notification.
            if (mContext == null || mIp.equals("null")) {
                Toast.makeText(appContext, appContext.getString(R.string.fail), Toast.LENGTH_SHORT)
                        .show();
                Log.i("DownloadTask", "LOST   Server");
            } else {
                if (!success) {
                    // A failure that was not a user cancel posts a download-failed notification
                    // and a timeout toast; a cancel posts a cancelled notification only.
                    if (!mCancelled) {
                        Notification n = new Notification.Builder(mContext)
                                .setContentTitle(mFileName)
                                .setSmallIcon(R.mipmap.ic_launcher).setContentText(mContext.getString(R.string.doloadfial))
                                .getNotification();
                        NotificationManager nm = (NotificationManager) mContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        nm.notify(sNotificationCount++, n);
                        Toast.makeText(appContext, R.string.timeout, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Notification n = new Notification.Builder(mContext)
                                .setContentTitle(mFileName)
                                .setSmallIcon(R.mipmap.ic_launcher).setContentText(mContext.getString(R.string.doloadcancel))
                                .getNotification();
                        NotificationManager nm = (NotificationManager) mContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        nm.notify(sNotificationCount++, n);
                    }
                } else {
                    // A successful copy rescans the app directory so the new file appears in the
                    // local list.
                    localFilelist.clear();
                    new LoadFileListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
                // The matching .gpsk track is requested after every download that reached the
                // camera, whether it succeeded or not. The task's context serves even when the
                // user has left this screen meanwhile.
                downloadGpskFile(mContext, "", Communs.FILE_NODE);
            }
            if (!mCancelled && !mIp.equals("null")) {
                super.onPostExecute(success);
            }
        }

        /**
         * Binds the task to the given context and replaces any showing dialog. It is called from
         * onPreExecute and from startDownload when the user comes back while a download runs, so
         * the dialog appears on the current activity.
         */
        void showProgress(Context context) {
            mContext = context;

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(getString(R.string.doload));
            mProgressDialog.setMessage(getString(R.string.pwait));
            // Back does not close the dialog; only its Cancel button stops the download.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(0);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancels),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDownload();
                            dialog.dismiss();
                        }
                    });
            mProgressDialog.show();
        }

        void hideProgress() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Downloads the .gpsk track of the current video into the app directory beside the video, as
     * mTime plus "f.gpsk" or "r.gpsk" like DownloadTask names it. It shows no dialog and posts no
     * notification. For a jpeg FILE_NODE, the connection is opened but nothing is written, and the
     * task still reports success.
     */
    private class DownloadGpsTask extends AsyncTask<URL, Long, Boolean> {
        String mFileName;
        Context mContext;
        String mIp;
        WifiManager.WifiLock mWifiLock;
        PowerManager.WakeLock mWakeLock;
        boolean mCancelled;
        private int sNotificationCount = 0;
        private ProgressDialog mProgressDialog;


        DownloadGpsTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Copies only the track: no dialog, notification or throughput sampling is tied to it.
            Log.i("DownloadTask", "onPreExecute");
            // Keep Wi-Fi and the CPU awake while the file is being downloaded.
            mWifiLock = ((WifiManager) mContext.getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "DownloadTask");
            mWifiLock.acquire();

            PowerManager powerManager = (PowerManager) mContext.getSystemService(
                    Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "DownloadTask");
            mWakeLock.acquire();

            mCancelled = false;
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(URL... urls) {
            Log.i("DownloadTask", "doInBackground " + urls[0]);
            InputStream input = null;
            FileOutputStream output = null;
            File file = null;
            HttpURLConnection urlConnection = null;
            try {
                mIp = urls[0].getHost();
                // An unknown camera IP (host "null") ends the task at once, as in DownloadTask.
                if (mIp.equals("null")) {
                    return false;
                }
                mFileName = urls[0].getFile().substring(
                        urls[0].getFile().lastIndexOf(File.separator) + 1);

                urlConnection = NetworkUtil.openUrlConnectionThroughWifi(urls[0]);
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);

                // Request the file without compression
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.connect();
                input = urlConnection.getInputStream();

                mFileName = urls[0].getFile().substring(urls[0].getFile().lastIndexOf(File.separator) + 1);
                dwFile = mFileName;

                File filePath = MainActivity.getAppDir();
                // Jpeg nodes have no track, so no file is created and the task falls through to
                // return true.
                if (!Communs.FILE_NODE.mFormat.equals(FileNode.Format.jpeg)) {
                    file = new File(filePath, Communs.FILE_NODE.mTime + (Communs.mFilelistId == 0 ? "f.gpsk" : "r.gpsk"));
                    // An existing track is not deleted first: createNewFile then returns false and
                    // FileOutputStream truncates the file, so the old track is overwritten.
                    file.createNewFile();
                    output = new FileOutputStream(file);
                    byte data[] = new byte[8192];
                    int count;
                    try {
                        Log.i("progress", "Content-Length: " + urlConnection.getContentLength());
                        while ((count = input.read(data)) > 0) {
                            // Progress is published, but onProgressUpdate here only calls super,
                            // so nothing is displayed.
                            publishProgress((long) urlConnection.getContentLength(), file.length());
                            output.write(data, 0, count);
                            if (mCancelled) {
                                urlConnection.disconnect();
                                break;
                            }
                        }
                        if (mCancelled && file.exists()) {
                            file.delete();
                            return false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                        return false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The file, the stream and the connection are released however the download ends.
                FileHelper.close(output, input);
                if (urlConnection != null) urlConnection.disconnect();
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Context appContext = MainActivity.getAppContext();

            // This task also clears isDw, which stops a running dwTimeThread if the track finishes
            // first.
            gpsDownloadTask = null;
            isDw = false;
            mWakeLock.release();
            mWifiLock.release();

            if (mContext == null || mIp.equals("null")) {
                Toast.makeText(appContext, appContext.getString(R.string.fail), Toast.LENGTH_SHORT)
                        .show();
            } else {
                // A successful track download rescans the local list; .gpsk files themselves are
                // not listed, since LoadFileListTask skips their extension.
                if (success) {
                    localFilelist.clear();
                    new LoadFileListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
            if (!mCancelled && !mIp.equals("null")) {
                super.onPostExecute(success);
            }
        }
    }

    /**
     * Scans the app directory in the background and turns each jpeg, avi or mp4 file into a
     * FileNode for the local list; the result is handed to the main thread.
     */
    private class LoadFileListTask extends AsyncTask<Integer, Integer, ArrayList<FileNode>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<FileNode> doInBackground(Integer... params) {
            File cameraApp = MainActivity.getAppDir();
            File[] fileName = cameraApp.listFiles();
            ArrayList<FileNode> fileList = new ArrayList<>();

            // 扫描该文件夹下的文件
            for (File file : fileName) {
                String name = file.getName();
                // Extension after the last dot, e.g. "clipf.MP4" gives "MP4"; a name without a dot
                // yields the whole name.
                String ext = name.substring(name.lastIndexOf(".") + 1);
                // Permission string is "rw", "r", "w" or empty, from the file's current access.
                String permission = ((file.canRead()) ? "r" : "") + ((file.canWrite()) ? "w" : "");
                long size = file.length();
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                        .format(new Date(file.lastModified()));
                FileNode.Format format = FileNode.Format.all;
                // Case-insensitive: jpeg or jpg, avi and mp4 get their format; mov and 3gp, and
                // any other extension such as gpsk or txt, keep the format all.
                if (ext.equalsIgnoreCase("jpeg")
                        || ext.equalsIgnoreCase("jpg")) {
                    format = FileNode.Format.jpeg;
                } else if (ext.equalsIgnoreCase("avi")) {
                    format = FileNode.Format.avi;
                } else if (ext.equalsIgnoreCase("mov")
                        || ext.equalsIgnoreCase("3gp")) {
                } else if (ext.equalsIgnoreCase("mp4")) {
                    format = FileNode.Format.mp4;
                }
                // Only files given a real format are listed; a FileNode that fails to build is
                // logged and skipped.
                if (format != FileNode.Format.all) {
                    try {
                        fileList.add(new FileNode(file.getPath(), format, size, permission, date));
                    } catch (FileBrowserModel.ModelException e) {
                        e.printStackTrace();
                    }
                }
            }
            return fileList;
        }

        @Override
        protected void onPostExecute(ArrayList<FileNode> fileList) {
            // Appended on the main thread, then message 0 makes the handler build or refresh the
            // local adapter.
            localFilelist.addAll(fileList);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
            super.onPostExecute(fileList);
        }
    }

    /**
     * Public refresh: relists the camera files of the current tab and rescans the local directory.
     */
    public void refushData() {
        startDownload();
        localFilelist.clear();
        new LoadFileListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * MediaStore.Images.Media.insertImage copies the image into the media store and returns the
     * new content URI as a string, or null if it could not be stored. A missing file is caught and
     * leaves the empty string, and startShare treats both cases as failure.
     */
    private static String insertImageToSystem(Context context, String imagePath, String name) {
        String url = "";
        try {
            url = MediaStore.Images.Media.insertImage(context.getContentResolver(), imagePath, name, "你对图片的描述");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }


    private void showPopwindow(final Uri uri) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PopupWindow popWindow;
        View popView = inflater.inflate(R.layout.share_layout, null);
        popWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        popWindow.setFocusable(true);
        // 设置弹窗动画
        popWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        // Anchored to the local list's window at the bottom edge, raised by 240 pixels.
        popWindow.showAtLocation((View) view.findViewById(R.id.recycle_local_file), Gravity.BOTTOM, 0, 240);
        TextView textShareWe = popView.findViewById(R.id.text_sharewe);
        TextView textShareOth = popView.findViewById(R.id.text_shareoth);
        textShareWe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction("android.intent.action.SEND");
                // NEW_TASK lets the target activity start in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(intent);
            }
        });
        textShareOth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("audio/*");
                startActivity(Intent.createChooser(share, "Share"));
            }
        });
    }

}
