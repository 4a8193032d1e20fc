/*
 * Shows file nodes as selectable rows labelled by a trimmed file name, with a photo or video icon
 * chosen by format. It reports row clicks with the node stored as the row's tag. It can also fetch
 * a file's thumbnail straight from the camera over HTTP with Picasso, building the address from
 * the camera IP and the file's base name.
 */
package com.peltenix.camthreehundred.mdc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.comment.ChoiceItemLayout;
import com.peltenix.camthreehundred.mdc.FileNode;
import com.peltenix.camthreehundred.util.SubStringUtil;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Displays file nodes by name, item layout is view_home_list_item.xml
 */
public class LocalFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<FileNode> list;
    private Context context;
    private String thumbPath;
    private OnRecycleItemClickListener mListener = null;

    public LocalFileAdapter(Context context, List<FileNode> list) {
        this.context = context;
        // The list is kept by reference; the caller must notify the adapter after changing it.
        this.list = list;
        thumbPath = "/thumb";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_home_list_item, parent, false);
        itemView.setOnClickListener(this);

        return new AllItemViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AllItemViewHolder) {
            AllItemViewHolder allItemViewHolder = (AllItemViewHolder) holder;
            ((ChoiceItemLayout) allItemViewHolder.itemView).setChecked(list.get(position).mSelected);
            // Only jpeg names go through the jpg trimmer and get the photo icon; all other formats
            // use the video trimmer and icon.
            if (list.get(position).mFormat.equals(FileNode.Format.jpeg)) {
                allItemViewHolder.imageView_icon.setImageResource(R.drawable.photo_icon);
                allItemViewHolder.textView_name.setText(SubStringUtil.substringJpg(list.get(position).mName));
            } else {
                allItemViewHolder.imageView_icon.setImageResource(R.drawable.video_icon);
                allItemViewHolder.textView_name.setText(SubStringUtil.substringVideo(list.get(position).mName));
            }
            // Each rebind resets the tag, so a recycled row reports the node it now shows.
            allItemViewHolder.itemView.setTag(list.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onItemclick(v, (FileNode) v.getTag());
        }
    }

    public void setOnItemClickListener(OnRecycleItemClickListener listener) {
        this.mListener = listener;
    }

    public interface OnRecycleItemClickListener {
        public void onItemclick(View view, FileNode fileNode);
    }

    /**
     * Builds the camera's thumbnail URL from the file name and loads it from there.
     */
    public void showDisplayThumb(int position, String mFileName, ImageView image) {
        // Skips the first three characters and drops the extension, so SD/MOV0001.MP4 gives
        // MOV0001 and the URL ends in /thumbMOV0001.jpg. A name whose last dot sits before index 3
        // throws.
        String modName = mFileName.substring(3, mFileName.lastIndexOf("."));
        String thumbUrl = "http://" + CameraCommand.getCameraIp() + thumbPath + modName + ".jpg";
        image.setTag(list.get(position).mTime);
        // Both caches are bypassed, so each bind fetches a fresh image and keeps none in memory;
        // fit() waits until the ImageView has a measured size.
        Picasso.with(context).load(thumbUrl).fit().centerCrop()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(image);
    }

}
