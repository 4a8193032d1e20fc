/*
 * Holds both the header views and the item views of one grid cell. The layout contains both
 * halves, and the adapter shows one of them by toggling visibility.
 */
package com.peltenix.camthreehundred.mdc.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltenix.camthreehundred.R;

public class GalleryItemViewHolder extends RecyclerView.ViewHolder {

	// header
	public RelativeLayout headerRL;
	public RelativeLayout headerSelectAllRL;
	public TextView titleTV;

	// item
	public RelativeLayout itemRL;
	public ImageView squaredIV;
	public RelativeLayout selectedCoverRL;
	public ImageView playIV;
	public ImageView typeIV;

	public GalleryItemViewHolder(View view) {
		super(view);
		// Each lookup gives null when the inflated layout lacks that id, so any adapter using this
		// holder must inflate a layout with all eight ids.
		headerRL = view.findViewById(R.id.headerRL);
		itemRL = view.findViewById(R.id.itemRL);
		headerSelectAllRL = view.findViewById(R.id.headerSelectAllRL);
		selectedCoverRL = view.findViewById(R.id.selectedCoverRL);
		titleTV = view.findViewById(R.id.titleTV);
		squaredIV = view.findViewById(R.id.squaredIV);
		playIV = view.findViewById(R.id.playIV);
		typeIV = view.findViewById(R.id.typeIV);
	}
}
