/*
 * Shows a list of file nodes as selectable rows labelled by time, with a photo or video icon
 * chosen by format. Each bound row carries its FileNode as the view tag. The adapter itself is the
 * click listener: it reads that tag back and passes the node to the registered listener.
 */
package com.peltenix.camthreehundred.mdc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.comment.ChoiceItemLayout;
import com.peltenix.camthreehundred.mdc.FileNode;

import java.util.List;

/**
 * Displays file nodes by time, item layout is view_home_list_item.xml
 */
public class EventVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<FileNode> list;
    private Context context;
    private String thumbPath;
    private OnRecycleItemClickListener mListener = null;

    public EventVideoAdapter(Context context, List<FileNode> list) {
        this.context = context;
        // The list is kept by reference, so changes made by the caller show only after a notify
        // call on this adapter.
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
            allItemViewHolder.textView_name.setText(list.get(position).mTime);
            // Only jpeg gets the photo icon; every other format gets the video icon.
            if (list.get(position).mFormat.equals(FileNode.Format.jpeg)) {
                allItemViewHolder.imageView_icon.setImageResource(R.drawable.photo_icon);
            } else {
                allItemViewHolder.imageView_icon.setImageResource(R.drawable.video_icon);
            }
            // Set on every bind so a recycled row reports the node it now shows, not the one it
            // held before.
            allItemViewHolder.itemView.setTag(list.get(position));

        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are dropped.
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


}
