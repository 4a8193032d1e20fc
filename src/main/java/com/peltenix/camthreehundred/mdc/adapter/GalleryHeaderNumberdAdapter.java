/*
 * Feeds a grid of gallery entries from a list of plain objects, where a null entry marks a
 * progress slot and every other entry an item cell. Binding resets each cell to its item look with
 * a blank image and attaches a click handler that holds the position. Callers register callbacks
 * for item clicks and for header select-all. The thumbnail helper looks for a local thumbnail file
 * and defers to a separate check when none exists.
 */
package com.peltenix.camthreehundred.mdc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltenix.camthreehundred.R;

import java.io.File;
import java.util.ArrayList;

public class GalleryHeaderNumberdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int ITEM_VIEW_TYPE_HEADER = 0;
	private static final int ITEM_VIEW_TYPE_ITEM = 1;
	private final int VIEW_PROG = 2;

	private ArrayList<Object> mGalleryAL;
	private CustomCallBack onItemClickCallBack;
	private CustomCallBack mHeaderSelectAllCallBack;

	private final int cellWidth;
	private Context context;
	private String thumbPath;

	public GalleryHeaderNumberdAdapter(Context context, ArrayList<Object> galleryAL, int screenWidth) {
		this.context=context;
		this.mGalleryAL = galleryAL;
		final int cellCount = 3;
		// Integer division runs before Math.round, so the remainder is dropped: a width of 1081
		// pixels gives 360.
		cellWidth= Math.round(screenWidth/cellCount);

	}

	public void setData(ArrayList<Object> galleryAL){
		// Swaps only the list reference, so the caller must notify the adapter for the grid to
		// redraw.
		this.mGalleryAL=galleryAL;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every view type inflates the same photo-grid layout.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_grid_item_photo, parent, false);
		return new GalleryItemViewHolder(itemView);
	}

	public ArrayList<Object> getGalleryAL() {
		return mGalleryAL;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof GalleryItemViewHolder) {
			GalleryItemViewHolder galleryItemViewHolder = (GalleryItemViewHolder) holder;

			galleryItemViewHolder.headerRL.setVisibility(View.GONE);
			galleryItemViewHolder.itemRL.setVisibility(View.VISIBLE);
			// Clearing the image before setting a transparent one keeps a recycled cell from
			// showing the picture it held before.
			galleryItemViewHolder.squaredIV.setImageResource(0);
			galleryItemViewHolder.squaredIV.setImageResource(android.R.color.transparent);
			// A new listener is made on each bind to capture this position, so a click matches the
			// entry now shown.
			galleryItemViewHolder.itemRL.setOnClickListener(new OnItemClick(galleryItemViewHolder, position));

		}
	}

	public void addItem(Object object) {
		// Appends to the shared list without notifying, so the caller must trigger the redraw.
		this.mGalleryAL.add(object);
	}

	public void showDisplayThumb(int position, String mFileName, ImageView image) {
		// Takes the text between the last slash and the last dot, so /DCIM/MOV0001.MP4 gives
		// MOV0001; a name with no dot throws StringIndexOutOfBoundsException.
		String modName = mFileName.substring(mFileName.lastIndexOf("/") + 1, mFileName.lastIndexOf("."));
		String thumbUrl =  modName + ".jpg";
		String thumbName = thumbPath + thumbUrl;
		File thumbFile = new File(thumbName);
		image.setTag(mFileName);
		if (thumbFile.exists()) {
			Log.d("Video Image", thumbFile.getAbsolutePath());
		} else {
			checkExistDownloadRecord(position, mFileName, image);
		}
	}

	@Override
	public int getItemViewType(int position) {
		Object object = mGalleryAL.get(position);
		if (object == null) {
			return VIEW_PROG;
		}
		return ITEM_VIEW_TYPE_ITEM;
	}

	@Override
	public int getItemCount() {
		return mGalleryAL.size();
	}

	public void setOnItemClickCallBack(CustomCallBack onItemClickCallBack) {
		this.onItemClickCallBack=onItemClickCallBack;
	}

	public void setHeaderSelectAllCallBack(CustomCallBack headerSelectAllCallBack) {
		this.mHeaderSelectAllCallBack=headerSelectAllCallBack;
	}

	public void checkExistDownloadRecord(int position, String mFileName, ImageView imageView) {

	}

	class OnItemClick implements View.OnClickListener {
		private GalleryItemViewHolder holder;
		private int position;

		public OnItemClick(GalleryItemViewHolder holder, int position) {
			this.position = position;
			this.holder = holder;
		}

		@Override
		public void onClick(View view) {
			try {
				CustomCallBack callBack = onItemClickCallBack;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	class OnHeaderSelectClick implements View.OnClickListener {
		private String date;

		public OnHeaderSelectClick(String date) {
			this.date = date;
		}

		@Override
		public void onClick(View v) {
			if (mHeaderSelectAllCallBack != null) {
				mHeaderSelectAllCallBack.TaskCallBack(date);
			}
		}
	}

}
