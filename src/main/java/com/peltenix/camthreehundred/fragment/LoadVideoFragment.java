/*
 * Shows the jpeg, avi and mp4 files found in the app directory as a grid, opens a tapped file for
 * playback and lets the user select and delete files. Each refresh (pull-to-refresh, onResume or
 * refresh()) runs LoadFileListTask on the serial executor. Its result replaces the shared
 * fileNodeList on the UI thread, and a handler message then rebuilds the grid adapter and stops
 * the spinner. Every adapter is built on fileNodeList itself, so the selection flags on its
 * FileNode objects are what cells, select-all and delete all read. The public setOnSelectMode
 * switches taps between playback and selection and shows or hides the bottom bar.
 */
package com.peltenix.camthreehundred.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.VideoPlayActivityLocal;
import com.peltenix.camthreehundred.mdc.FileBrowserModel;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.model.ImageModel;
import com.peltenix.camthreehundred.tool.FileHelper;
import com.peltenix.camthreehundred.util.Communs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoadVideoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    String tag = "LoadVideoFragment";
    private SwipeRefreshLayout mSwipeLayout;
    private GridView gridView;
    List<ImageModel> dataArr;
    /**
     * The one node list: cleared when a refresh starts, refilled in onPostExecute, and read by
     * adapters, select-all, delete and item taps.
     */
    List<FileNode> fileNodeList = new ArrayList<>();
    ImageView img_all_select;
    View v_bottom;
    /**
     * Records only the last select-all press, not the flags themselves; deselecting one file by
     * tap leaves it true, so the next press clears every file.
     */
    boolean allHadSelected = false;
    /**
     * Read by the item click listener and by every getView call, so a new adapter is needed for
     * cells to reflect a change.
     */
    private boolean isOnSelectedMode;
    AlertView alertView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_video, container, false);
        mSwipeLayout = view.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.main_blue));
        mSwipeLayout.setOnRefreshListener(this);
        gridView = view.findViewById(R.id.gv_grid);
        v_bottom = view.findViewById(R.id.v_bottom);
        View v_all_select = view.findViewById(R.id.v_all_select);
        img_all_select = view.findViewById(R.id.img_all_select);
        v_all_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileNodeList == null || fileNodeList.size() == 0) {
                    img_all_select.setImageResource(R.mipmap.ic_selected_off);
                    return;
                }
                // The press toggles between all on and all off, based on allHadSelected rather
                // than on the current flags.
                if (allHadSelected) {
                    for (FileNode fileNode : fileNodeList) {
                        fileNode.mSelected = false;
                    }
                    allHadSelected = false;
                    img_all_select.setImageResource(R.mipmap.ic_selected_off);
                } else {
                    for (FileNode fileNode : fileNodeList) {
                        fileNode.mSelected = true;
                    }
                    allHadSelected = true;
                    img_all_select.setImageResource(R.mipmap.ic_selected_on);
                }
                // A new adapter over the same list makes every visible cell redraw its selection
                // icon.
                gridView.setAdapter(new GridViewAdapter(getActivity(), fileNodeList));
            }
        });
        ImageButton ib_delete = view.findViewById(R.id.ib_delete);
        ib_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete works on the files the grid shows; when there are none a hint is shown and
                // nothing is deleted.
                if (fileNodeList == null || fileNodeList.size() == 0) {

                    alertView = new AlertView(getResources().getString(R.string.alt_title_hint), getResources().getString(R.string.alt_message_no_video), getResources().getString(R.string.alt_item_cancel), null, null, getActivity(), AlertView.Style.Alert, null);
                    alertView.show();
                    return;
                }

                // Only files flagged as selected are collected; the list is final so the confirm
                // callback can read it.
                final List<ImageModel> list = new ArrayList<>();
                for (FileNode fileNode : fileNodeList) {
                    if (fileNode.mSelected) {
                        ImageModel imageModel = new ImageModel();
                        // The node's mName becomes the path handed to FileHelper.deletePhotos.
                        imageModel.setPath(fileNode.mName);
                        list.add(imageModel);
                    }
                }

                if (list.size() == 0) {

                    alertView = new AlertView(getResources().getString(R.string.alt_title_hint), getResources().getString(R.string.alt_message_no_select_video), getResources().getString(R.string.alt_item_cancel), null, null, getActivity(), AlertView.Style.Alert, null);
                    alertView.show();
                    return;
                }

                //提示
                String message = getResources().getString(R.string.alt_message_delete_video1) + " " + list.size() + " " + getResources().getString(R.string.alt_message_delete_video2);
                // The count sits between the two string resources, e.g. three selected files give
                // "<delete_video1> 3 <delete_video2>". Cancel is passed as the cancel button and
                // confirm as the only entry of the others array, so position 0 means confirm.
                alertView = new AlertView(getResources().getString(R.string.alt_title_hint), message, getResources().getString(R.string.alt_item_cancel), null, new String[]{getResources().getString(R.string.alt_item_confirm)}, getActivity(), AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            FileHelper.deletePhotos(list);
                            // Reload so the grid no longer holds the deleted files.
                            onRefresh();
                        }
                    }
                });
                alertView.show();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The cell from the view tag lets a selection tap redraw one icon in place instead
                // of rebuilding the adapter.
                GridViewAdapter.GridViewCell viewCell = (GridViewAdapter.GridViewCell) view.getTag();
                // The position indexes fileNodeList directly, since the adapter is built on that
                // same list.
                FileNode node = fileNodeList.get(position);
                // In selection mode a tap toggles the file's selection instead.
                if (isOnSelectedMode) {
                    node.mSelected = !node.mSelected;
                    viewCell.imageSelected.setImageResource(node.mSelected ? R.mipmap.ic_selected_on : R.mipmap.ic_selected_off);
                    return;
                }

                // The node is handed to VideoPlayActivityLocal through the static
                // Communs.FILE_NODE, not as an intent extra.
                Communs.FILE_NODE = node;
                Intent intent = new Intent(getActivity(), VideoPlayActivityLocal.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment drops any earlier selection state, hides the bottom bar and
        // rescans the directory.
        allHadSelected = false;
        isOnSelectedMode = false;
        v_bottom.setVisibility(View.GONE);
        img_all_select.setImageResource(R.mipmap.ic_selected_off);

        onRefresh();
    }

    @Override
    public void onRefresh() {

        // Cleared at once, so until the scan posts its result the list the adapter reads holds
        // nothing.
        fileNodeList.clear();

        dataArr = FileHelper.getVideos();
        // SERIAL_EXECUTOR runs scans one after another, never two at the same time.
        new LoadFileListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void refresh() {
        onRefresh();
    }

    public void setOnSelectMode(boolean onSelectMode) {

        // A hint or delete confirm left open from the previous mode is closed first.
        if (alertView != null && alertView.isShowing()) {
            alertView.dismiss();
        }

        isOnSelectedMode = onSelectMode;
        // A new adapter makes every cell show or hide its selection icon for the new mode.
        gridView.setAdapter(new GridViewAdapter(getActivity(), fileNodeList));
        if (onSelectMode) {
            v_bottom.setVisibility(View.VISIBLE);
        } else {
            v_bottom.setVisibility(View.GONE);
            // Leaving selection mode clears every flag, so the next entry starts with nothing
            // selected.
            allHadSelected = false;
            if (fileNodeList != null && fileNodeList.size() != 0) {
                for (FileNode fileNode : fileNodeList) {
                    fileNode.mSelected = false;
                }
                img_all_select.setImageResource(R.mipmap.ic_selected_off);
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment; message 0 is sent
     * from onPostExecute once the list is refilled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Nothing to show once the fragment has left its activity.
            if (msg.what == 0 && getActivity() != null) {
                gridView.setAdapter(new GridViewAdapter(getActivity(), fileNodeList));
                mSwipeLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Each cell shows a node's mName as text, a decoded thumbnail when the name holds "JPG", and a
     * selection icon only in selection mode.
     */
    class GridViewAdapter extends BaseAdapter {

        Context context;
        List<FileNode> dataArr;
        LayoutInflater layoutInflater;

        public GridViewAdapter(Context context, List<FileNode> dataArr) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewCell cell;
            View grid;
            // A cell is inflated only when convertView is null; its GridViewCell holder is kept in
            // the view tag so recycled views skip findViewById.
            if (convertView == null) {
                cell = new GridViewCell();
                grid = layoutInflater.inflate(R.layout.view_grid_item_photo, null);
                cell.imageView = grid.findViewById(R.id.img_item);
                cell.nameTV = grid.findViewById(R.id.tv_item_name);
                cell.imageSelected = grid.findViewById(R.id.img_selected);
                grid.setTag(cell);

            } else {
                cell = (GridViewCell) convertView.getTag();
                grid = convertView;
            }

            File file = new File(dataArr.get(position).mName);
            // The match is case-sensitive: only names containing upper-case "JPG" get a decoded
            // 40x40 thumbnail, and other cells are left empty, as a new cell is.
            if (file.getName().contains("JPG")) {
                cell.imageView.setImageBitmap(getImageThumbnail(file.getPath(), 40, 40));
            } else {
                cell.imageView.setImageDrawable(null);
            }
            cell.setName(dataArr.get(position).mName);

            if (isOnSelectedMode) {
                cell.imageSelected.setVisibility(View.VISIBLE);
                if (dataArr.get(position).mSelected) {
                    cell.imageSelected.setImageResource(R.mipmap.ic_selected_on);
                } else {
                    cell.imageSelected.setImageResource(R.mipmap.ic_selected_off);
                }
            } else {
                // Outside selection mode the icon is hidden and set back to off.
                cell.imageSelected.setVisibility(View.GONE);
                cell.imageSelected.setImageResource(R.mipmap.ic_selected_off);
            }

            return grid;
        }

        public class GridViewCell {
            public ImageView imageView;
            public TextView nameTV;
            public ImageView imageSelected;

            final SimpleDateFormat MMddHHmmss = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());

            /**
             * The path argument is not read; the Glide source is
             * FileHelper.getThumbWithName(name).
             */
            public void setImageWithPath(String path, String name) {
                String getequal = FileHelper.getThumbWithName(name);
                Glide.with(getActivity()).load(getequal).into(imageView);

            }

            public void setName(String name) {
                nameTV.setText(name);
            }
        }
    }


    /**
     * Loads the media files of the app directory.
     */
    private class LoadFileListTask extends AsyncTask<Integer, Integer, ArrayList<FileNode>> {

        @Override
        protected void onPreExecute() {
            Log.i("LocalFileB", "pre execute");
            super.onPreExecute();
        }

        @Override
        protected ArrayList<FileNode> doInBackground(Integer... params) {

            File dir = MainActivity.getAppDir();

            // Only the top level of the app directory is listed; subfolders are not entered.
            File[] fileList = dir.listFiles();
            ArrayList<FileNode> nodeList = new ArrayList<FileNode>();

            for (File file : fileList) { //循环读文件
                String filename = file.getName();
                // Text after the last dot. A name with no dot gives -1 + 1 = 0, so the whole name
                // is compared. For example, "clip.MP4" gives "MP4", which matches mp4 because the
                // checks ignore case.
                String extension = filename.substring(filename.lastIndexOf(".") + 1);
                // Ends as "", "r", "w" or "rw" from canRead and canWrite.
                String permissions = "";
                if (file.canRead()) {
                    permissions += "r";
                }
                if (file.canWrite()) {
                    permissions += "w";
                }
                long size = file.length();
                // Locale.US keeps the "yyyy-MM-dd HH:mm" text the same whatever the device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                String lastmod = dateFormat.format(new Date(file.lastModified()));
                // Format.all marks a file as not kept; only jpeg/jpg, avi and mp4 change it, so
                // mov, 3gp and every other extension are left out.
                FileNode.Format format = FileNode.Format.all;

                if (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg")) {
                    format = FileNode.Format.jpeg;
                } else if (extension.equalsIgnoreCase("avi")) {
                    format = FileNode.Format.avi;
                } else if (extension.equalsIgnoreCase("mov") || extension.equalsIgnoreCase("3gp")) {
                    // mov and 3gp files are skipped
                } else if (extension.equalsIgnoreCase("mp4")) {
                    format = FileNode.Format.mp4;
                }
                if (format != FileNode.Format.all) {
                    try {
                        nodeList.add(new FileNode(file.getPath(), format, size, permissions, lastmod));
                    } catch (FileBrowserModel.ModelException e) {
                        e.printStackTrace();
                    }
                }
            }
            return nodeList;
        }

        @Override
        protected void onPostExecute(ArrayList<FileNode> nodeList) {
            Log.i("LocalFileB", "post exec");

            // Runs on the UI thread and replaces the list, so scans that overlap list each file
            // once.
            fileNodeList.clear();
            fileNodeList.addAll(nodeList);
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
            super.onPostExecute(nodeList);
        }

    }

    /**
     * Decodes only the bounds first to learn the size, then decodes with a sample size from the
     * smaller of the two ratios so both sides stay at least the target, then crops to width x
     * height. E.g. 4000x3000 to 40x40: ratios 100 and 75, inSampleSize 75, which the decoder
     * rounds down to 64, about 62x46, cropped to 40x40. An image smaller than the target gives
     * ratio 0, raised to 1.
     */
    private Bitmap getImageThumbnail(String uri, int width, int height) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(uri, options);
        options.inJustDecodeBounds = false;
        int h = options.outHeight;
        int w = options.outWidth;
        int beWidth = w / width;
        int beHeight = h / height;
        int be;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        bitmap = BitmapFactory.decodeFile(uri, options);
        // OPTIONS_RECYCLE_INPUT recycles the sampled bitmap once the cropped thumbnail is made.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Takes a frame thumbnail of the given kind from the video, prints its size, then crops it to
     * width x height the same way as getImageThumbnail.
     */
    private Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        System.out.println("w" + bitmap.getWidth());
        System.out.println("h" + bitmap.getHeight());
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }
}
