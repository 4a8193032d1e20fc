/*
 * Caches the name label and icon of one list row, so adapters fill them on each bind without
 * searching the row's view tree again.
 */
package com.peltenix.camthreehundred.mdc.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltenix.camthreehundred.R;

public class AllItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView_icon;
    public TextView textView_name;

    public AllItemViewHolder(View itemView) {
        super(itemView);
        textView_name = itemView.findViewById(R.id.tv_item);
        imageView_icon = itemView.findViewById(R.id.image_titlt);
    }
}
