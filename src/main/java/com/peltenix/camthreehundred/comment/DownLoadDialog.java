/*
 * Shows a grid of items, each with a bitmap and a time, and lets the user mark an inclusive range
 * of items by tapping near either end. onCreate builds the views and shows a progress bar.
 * setGridDatas must come after that: it installs the adapter, resets the range and hides the bar.
 * The adapter draws a cover over every cell from startIndex to endIndex and labels the two end
 * cells. The download button passes startIndex and the time lines of both end items to the
 * listener.
 */
package com.peltenix.camthreehundred.comment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.model.DownLoadModel;

import java.util.List;

/**
 * 下载弹窗.
 */
public class DownLoadDialog extends Dialog {
    private Button cancel, downLoad;
    private ProgressBar progressBar;
    private GridView gridView;
    private Context context;
    private DownLoadGridAdapter adapter;
    private OnBtnsClickListener onBtnsClickListener;
    /**
     * Both bounds are inclusive positions; the defaults mark the first nine items until
     * setGridDatas recomputes endIndex.
     */
    private int startIndex = 0;
    private int endIndex = 8;

    /**
     * Caches a cell's child views as the row's tag so a recycled view needs no new findViewById
     * lookups.
     */
    class DownloadGridCell {
        ImageView img;
        ImageView img_share;
        TextView tv;
        View v_cover;
        TextView tv_down;
    }


    class DownLoadGridAdapter extends BaseAdapter {
        Context context;
        List<DownLoadModel> dataArr;
        LayoutInflater layoutInflater;

        public DownLoadGridAdapter(Context cont, List<DownLoadModel> arr) {
            context = cont;
            dataArr = arr;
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
            // A recycled convertView keeps its old holder and visibilities, so every branch below
            // sets all three views to avoid leaving a stale cover or label.
            DownloadGridCell grid = null;
            if (convertView == null) {
                grid = new DownloadGridCell();
                convertView = layoutInflater.inflate(R.layout.view_grid_item_down_load, null);
                grid.img = convertView.findViewById(R.id.img_download_item);
                grid.tv = convertView.findViewById(R.id.tv_download_item);
                grid.img_share = convertView.findViewById(R.id.img_shear);
                grid.v_cover = convertView.findViewById(R.id.v_cover);
                grid.tv_down = convertView.findViewById(R.id.tv_load);
                convertView.setTag(grid);
            } else
                grid = (DownloadGridCell) convertView.getTag();
            grid.img.setImageBitmap(dataArr.get(position).getBitmap());
            grid.tv.setText(dataArr.get(position).getTime());

            // Cover the selected range and label its two ends
            if (position >= startIndex && position <= endIndex) {
                grid.v_cover.setVisibility(View.VISIBLE);
                // When startIndex equals endIndex, that single cell counts as both ends and gets
                // the start label, because the start check comes first.
                if (position == startIndex || position == endIndex) {
                    grid.img_share.setVisibility(View.VISIBLE);
                    grid.tv_down.setVisibility(View.VISIBLE);
                    if (position == startIndex)
                        grid.tv_down.setText(context.getString(R.string.download_start));
                    else
                        grid.tv_down.setText(context.getString(R.string.download_end));
                } else {
                    grid.img_share.setVisibility(View.GONE);
                    grid.tv_down.setVisibility(View.GONE);
                }
            } else {
                grid.v_cover.setVisibility(View.GONE);
                grid.img_share.setVisibility(View.GONE);
                grid.tv_down.setVisibility(View.GONE);
            }

            return convertView;
        }


    }


    public DownLoadDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }


    /**
     * Call only after the dialog is shown, since gridView and progressBar are looked up in
     * onCreate. The range starts again at the first nine items, or all of them when there are
     * fewer, e.g. five items give endIndex 4.
     */
    public void setGridDatas(List<DownLoadModel> datas) {
        // An empty list gives endIndex -1, so no cell is covered, and the zero-count check keeps
        // download clicks from indexing into it.
        endIndex = Math.min(datas.size(), 9) - 1;
        startIndex = 0;
        adapter = new DownLoadGridAdapter(context, datas);
        gridView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
    }

    public void setOnBtnsClickListener(OnBtnsClickListener l) {
        onBtnsClickListener = l;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);
        // Touching outside doesn't cancel the dialog; it closes only through other means.
        setCanceledOnTouchOutside(false);
        initView();
    }

    void initView() {
        cancel = findViewById(R.id.btn_cancel);
        downLoad = findViewById(R.id.btn_down);
        gridView = findViewById(R.id.down_grid);
        progressBar = findViewById(R.id.progress_bar);
        // Stays visible until setGridDatas hides it, and the download click is ignored while it
        // shows.
        progressBar.setVisibility(View.VISIBLE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Move whichever end of the range is nearer to the clicked item
                if ((Math.abs(position - startIndex) < Math.abs(position - endIndex))) {
                    startIndex = position;
                } else {
                    // Ties land here: with range 0 to 8, clicking 4 is 4 away from each end, so
                    // endIndex becomes 4.
                    endIndex = position;
                }
                // Redraws all cells so the covers and end labels follow the new range.
                adapter.notifyDataSetChanged();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog doesn't dismiss itself here; the click is only passed on.
                if (onBtnsClickListener != null) {
                    onBtnsClickListener.onCancelClick();
                }
            }
        });
        downLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While loading the adapter is still null, so the click is ignored, as it is when
                // there is nothing to download.
                if (progressBar.getVisibility() == View.VISIBLE || adapter.getCount() == 0)
                    return;
                if (onBtnsClickListener != null) {
                    // Reports startIndex as the position, with time lines read from the models at
                    // both ends of the range.
                    onBtnsClickListener.onDownLoadClick(startIndex, adapter.dataArr.get(startIndex).getTimeLine(), adapter.dataArr.get(endIndex).getTimeLine());
                }
            }
        });
    }

    /**
     * Receives the two button clicks, and for a download the chosen range's start position and end
     * times.
     */
    public interface OnBtnsClickListener {
        void onCancelClick();

        void onDownLoadClick(int position, long startTime, long endTime);
    }

}
