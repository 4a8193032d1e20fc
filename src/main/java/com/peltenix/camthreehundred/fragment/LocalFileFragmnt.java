/*
 * Lists the photos and videos kept in the app directory and lets the user play, delete or share a
 * tapped file, or open its GPS track. Each resume empties the list and starts a background scan
 * that turns recognised files into FileNode entries. The scan result is copied into the shared
 * list on the main thread, and a Handler message then refreshes the adapter. A tap records the
 * file in Communs.FILE_NODE and dwFileNode, marks it as the selected row and shows an action
 * dialog whose rows are handled in onClick. The video and GPS screens are started with no extras,
 * after Communs.FILE_NODE has been set.
 */
package com.peltenix.camthreehundred.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.NoGpsActivity;
import com.peltenix.camthreehundred.act.ShowImageActivity;
import com.peltenix.camthreehundred.act.TrajectoryActivity;
import com.peltenix.camthreehundred.act.VideoPlayActivityLocal;
import com.peltenix.camthreehundred.base.BaseFragment;
import com.peltenix.camthreehundred.mdc.FileBrowserModel;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.mdc.adapter.LocalFileAdapter;
import com.peltenix.camthreehundred.util.Communs;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocalFileFragmnt extends BaseFragment implements View.OnClickListener{
    /**
     * view is the fragment root; the other views belong to the action dialog and stay null until
     * the first tap builds it.
     */
    private View view,view_dialog,view_share,view_gps,view_line;
    private RecyclerView recycle_local_file;
    /**
     * Handed to the adapter in initAdapter; it is changed only on the main thread, and each change
     * is followed by notifyDataSetChanged.
     */
    private List<FileNode> localFilelist = new ArrayList<>();
    private LocalFileAdapter localFileAdapter;
    /**
     * Built on the first item tap and then reused for every later tap.
     */
    private Dialog dialog_click;
    private RelativeLayout relative_palyback,relative_download,relative_delete,relative_share,relative_gps;
    /**
     * The last tapped file; the delete, playback and share actions work on it.
     */
    private FileNode dwFileNode;
    private LinearLayout linner_bg;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_local_file, container,false);
        initView();
        return view;
    }

    /**
     * Creating the adapter here means the list already has an adapter, even while empty, before
     * the first load finishes.
     */
    private void initView() {
        recycle_local_file = view.findViewById(R.id.recycle_local_file);
        linner_bg = view.findViewById(R.id.linner_bg);
        initAdapter();
    }
    /**
     * The first call inflates the dialog, wires its rows to onClick, hides the download row and
     * its divider, and shows the share row; later calls only show it. The GPS row is set again on
     * every call from Communs.FILE_NODE, so that field must be set first, as the item click does.
     * For example, a tapped mp4 shows the GPS row, while a jpeg or avi hides it.
     */
    private void initDialog() {
        if(dialog_click == null){
            dialog_click = new Dialog(getActivity(), R.style.MyDialog);
            view_dialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_local_click_view, null);
            relative_palyback = view_dialog.findViewById(R.id.relative_palyback);
            relative_download = view_dialog.findViewById(R.id.relative_dwonload);
            relative_delete = view_dialog.findViewById(R.id.relative_delete);
            relative_share = view_dialog.findViewById(R.id.relative_share);
            relative_gps = view_dialog.findViewById(R.id.relative_gps);
            view_share = view_dialog.findViewById(R.id.view_share);
            view_gps = view_dialog.findViewById(R.id.view_gps);
            view_share.setVisibility(View.VISIBLE);
            relative_share.setVisibility(View.VISIBLE);
            view_line = view_dialog.findViewById(R.id.view_line);
            relative_gps.setOnClickListener(this);
            relative_share.setOnClickListener(this);
            relative_delete.setOnClickListener(this);
            relative_download.setOnClickListener(this);
            relative_palyback.setOnClickListener(this);
            relative_download.setVisibility(View.GONE);
            view_line.setVisibility(View.GONE);
            dialog_click.setContentView(view_dialog);
            dialog_click.show();
        }else{
            dialog_click.show();
        }
        if(Communs.FILE_NODE.mFormat.equals(FileNode.Format.mp4)){
            relative_gps.setVisibility(View.VISIBLE);
            view_gps.setVisibility(View.VISIBLE);
        }else{
            view_gps.setVisibility(View.GONE);
            relative_gps.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is emptied before each load, and the adapter is told so.
        localFilelist.clear();
        if (localFileAdapter != null) localFileAdapter.notifyDataSetChanged();
        new LoadFileListTask().execute();
    }

    // Load local files from application directory.
    private class LoadFileListTask extends AsyncTask<Integer, Integer, ArrayList<FileNode>> {
        @Override
        protected void onPreExecute() {
            Log.i("LocalFileB", "pre execute");
            super.onPreExecute();
        }
        /**
         * Runs off the main thread and builds a new list without touching localFilelist; the
         * Integer arguments are ignored.
         */
        @Override
        protected  ArrayList<FileNode>  doInBackground(Integer... voids) {
            File[] files = MainActivity.getAppDir().listFiles();
            ArrayList<FileNode> list = new ArrayList<FileNode>();
            for (File file : files) {
                String name = file.getName();
                Log.i("LOCAL FILE", "list file name  : "+name+"files:"+file.getPath());
                // Takes the text after the last dot. With no dot, lastIndexOf gives -1 and the
                // whole name is used, which matches no format, so the file is skipped. For
                // example, "clip.MP4" gives "MP4", which matches mp4 because equalsIgnoreCase is
                // used.
                String suffix = name.substring(name.lastIndexOf(".") + 1);
                // Yields "rw", "r", "w" or "" depending on the file's permissions.
                String right = (file.canRead() ? "r" : "")
                        + (file.canWrite() ? "w" : "");
                long size = file.length();
                // Minute precision; Locale.US keeps the digits ASCII whatever the device language.
                SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                String time = timeFormatter.format(new Date(file.lastModified()));
                // all serves as the "not recognised" marker; only files given another format are
                // added.
                FileNode.Format format = FileNode.Format.all;
                if (suffix.equalsIgnoreCase("jpeg") || suffix.equalsIgnoreCase("jpg")) {
                    format = FileNode.Format.jpeg;
                } else if (suffix.equalsIgnoreCase("avi")) {
                    format = FileNode.Format.avi;
                } else if (suffix.equalsIgnoreCase("mov") || suffix.equalsIgnoreCase("3gp")) {
                    // mov and 3gp files are not listed
                } else if (suffix.equalsIgnoreCase("mp4")) {
                    format = FileNode.Format.mp4;
                }
                if (format != FileNode.Format.all) {
                    try {
                        // If the FileNode constructor throws, that one file is left out and the
                        // scan goes on.
                        list.add(new FileNode(file.getPath(), format, size, right, time));
                    } catch (FileBrowserModel.ModelException e) {
                        e.printStackTrace();
                    }
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<FileNode> result) {
            Log.i("LocalFileB", "post exec");
            // This runs on the main thread, so the shared list is touched only there. It is
            // replaced, so loads that overlap list each file once.
            localFilelist.clear();
            localFilelist.addAll(result);
            // what = 0 is the only message code the handler acts on.
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
            super.onPostExecute(result);
        }

    }
    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds the
     * fragment, the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                if(localFileAdapter == null){
                    initAdapter();
                } else {
                    localFileAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    private void initAdapter() {
        localFileAdapter = new LocalFileAdapter(getActivity(),localFilelist);
        recycle_local_file.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycle_local_file.setHasFixedSize(true);
        recycle_local_file.setItemAnimator(new DefaultItemAnimator());
        recycle_local_file.setAdapter(localFileAdapter);
        // Selection is matched by mName (the path), so every entry with that path is marked and
        // all others are cleared before the redraw.
        localFileAdapter.setOnItemClickListener(new LocalFileAdapter.OnRecycleItemClickListener() {
            @Override
            public void onItemclick(View v, FileNode fileNode) {
                Communs.FILE_NODE = fileNode;
                dwFileNode = fileNode;
                initDialog();
                for(FileNode nodeTmp : localFilelist){
                    if(nodeTmp.mName.equals(fileNode.mName)){
                        nodeTmp.mSelected = true;
                    }else{
                        nodeTmp.mSelected = false;
                    }
                }
                localFileAdapter.notifyDataSetChanged();
            }
        });
    }
    @Override
    public void onClick(View v) {
        // The download row is hidden, so it has no case. Each case closes the dialog, and share
        // closes it before opening the chooser.
        switch (v.getId()){
            case R.id.relative_delete:
                deleteFile();
                if(dialog_click!=null && dialog_click.isShowing()){
                    dialog_click.dismiss();
                }
                break;
            case R.id.relative_gps:
                // Set to 1 before either screen starts.
                Communs.CLICK_POS=1;
                // Opens the map trajectory screen when Google services are enabled, otherwise the
                // fallback screen.
                if(Communs.GOOGLE_ENABLE){
                    startActivity(new Intent(getActivity(), TrajectoryActivity.class));
                }else{
                    startActivity(new Intent(getActivity(), NoGpsActivity.class));
                }
                if(dialog_click!=null && dialog_click.isShowing()){
                    dialog_click.dismiss();
                }
                break;
            case R.id.relative_palyback:
                startPlayback(dwFileNode);
                if(dialog_click!=null && dialog_click.isShowing()){
                    dialog_click.dismiss();
                }
                break;
            case R.id.relative_share:
                if(dialog_click!=null && dialog_click.isShowing()){
                    dialog_click.dismiss();
                }
                startShare(dwFileNode);
                break;
        }
    }

    /**
     * Photos are shared through the content URI that the media store returns. Every other format,
     * both avi and mp4, goes through the video branch.
     */
    private void startShare(FileNode fileNode) {
        File file = new File(fileNode.mName);
        if(file.exists()){
            Log.e("myfile0",fileNode.mName);
        }
        if(fileNode.mFormat.equals(FileNode.Format.jpeg)){
            Intent shareIntent = new Intent();
            // insertImage copies the photo into the media store and returns the URI as a string,
            // or null if it fails.
            String imageurl = insertImageToSystem(getContext(),file.getPath(),fileNode.mName);
            // No gallery entry (unreadable photo, or the media store refused it): nothing to share.
            if (TextUtils.isEmpty(imageurl)) {
                Toast.makeText(getContext(), R.string.fail, Toast.LENGTH_SHORT).show();
                return;
            }
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageurl));
            Uri shareUrl=Uri.parse(file.getAbsolutePath());
            Log.e("shareUrl",""+shareUrl);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // 支持7.0以上访问本地资源文件
            if (Build.VERSION.SDK_INT >= 24) {
                Uri contentUri = FileProvider.getUriForFile(
                        getContext(),
                        "com.peltenix.camthreehundred.fileprovider",
                        file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            shareIntent.setType("video/*");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }
    /**
     * The image path is handed over through the static newInstance before the activity starts.
     * Videos start with no extra, after Communs.FILE_NODE was set by the tap.
     */
    private void startPlayback(FileNode fileNode) {
        File file = new File(fileNode.mName);
        if(fileNode.mFormat.equals(FileNode.Format.jpeg)){
            ShowImageActivity.newInstance(file.getPath());
            startActivity(new Intent(getActivity(),ShowImageActivity.class));
        }else{
            startActivity(new Intent(getActivity(), VideoPlayActivityLocal.class));
        }
    }

    /**
     * dwFileNode is the same object taken from localFilelist at the tap, so remove finds it by
     * equality; the field keeps pointing at the deleted node afterwards.
     */
    private void deleteFile() {
        if(dwFileNode!=null){
            File file = new File(dwFileNode.mName);
            if(file.exists())
                file.delete();
            localFilelist.remove(dwFileNode);
            localFileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
    /**
     * Returns "" when the file cannot be opened, or whatever insertImage returns, which can be
     * null. The caller's TextUtils.isEmpty covers both cases.
     */
    private static String insertImageToSystem(Context context, String imagePath,String fileName) {
        String url = "";
        try {
            url = MediaStore.Images.Media.insertImage(context.getContentResolver(), imagePath, fileName, "你对图片的描述");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }
    private void showPopwindow(final Uri uri) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = layoutInflater.inflate(R.layout.share_layout, null);
        PopupWindow popwindow = new PopupWindow(popView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popwindow.setFocusable( true);
        // 设置弹窗动画
        popwindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        int xpos = 0;
        int ypos = 240;
        popwindow.showAtLocation((View) this.view.findViewById(R.id.recycle_local_file), Gravity.BOTTOM, xpos, ypos);
        TextView shareWe = popView.findViewById(R.id.text_sharewe);
        TextView shareOth = popView.findViewById(R.id.text_shareoth);
        shareWe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Sends straight to one fixed activity of another app instead of a chooser;
                // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction("android.intent.action.SEND");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(intent);
            }
        });
        shareOth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("audio/*");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
        });
    }
}
