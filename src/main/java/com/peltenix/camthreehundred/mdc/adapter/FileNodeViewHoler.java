/*
 * Holds the thumbnail, selection mark, bottom bar and name label of one file item, looked up once
 * when the holder is built.
 */
package com.peltenix.camthreehundred.mdc.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltenix.camthreehundred.R;

public class FileNodeViewHoler extends RecyclerView.ViewHolder {

	public ImageView img_item;
	public ImageView img_selected;
	public RelativeLayout v_bottom;
	public TextView tv_item_name;

	public FileNodeViewHoler(View view) {
		super(view);
		// findViewById gives null for any id the inflated layout does not contain.
		img_item = view.findViewById(R.id.img_item);
		img_selected = view.findViewById(R.id.img_selected);
		v_bottom = view.findViewById(R.id.v_bottom);
		tv_item_name = view.findViewById(R.id.tv_item_name);
	}
}
