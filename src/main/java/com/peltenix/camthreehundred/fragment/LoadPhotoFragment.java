/*
 * Shows the photos returned by FileHelper.getPhotos in a grid with pull-to-refresh. A tapped photo
 * opens in ShowImageActivity, or, in selection mode, its selection is toggled. Selection flags
 * live on the ImageModel objects of the shared dataArr list, while isOnSelectedMode and
 * allHadSelected hold the mode and the select-all state. setOnSelectMode switches the mode and
 * shows a bottom bar with select-all and delete; delete asks for confirmation, removes the chosen
 * files through FileHelper and reloads. Bulk changes are redrawn by giving the grid a new
 * GridViewAdapter over the same list, while a single tap updates only the tapped cell.
 */
package com.peltenix.camthreehundred.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.peltenix.camthreehundred.act.ShowImageActivity;
import com.peltenix.camthreehundred.model.ImageModel;
import com.peltenix.camthreehundred.tool.FileHelper;
import com.peltenix.camthreehundred.util.Dbug;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoadPhotoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    String tag = "LoadPhotoFragment";
    List<ImageModel> dataArr;
    private GridView gridView;
    View v_bottom;
    /**
     * While true, taps toggle selection instead of opening the photo, and cells show selection
     * marks.
     */
    private boolean isOnSelectedMode;
    ImageView img_all_select;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Whether the select-all button last selected everything; cleared when any photo is
     * deselected, on resume and when leaving selection mode.
     */
    boolean allHadSelected = false;
    /**
     * Kept so setOnSelectMode can close a dialog that is still open.
     */
    AlertView alertView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_photo, container, false);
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
                // With no photos there is nothing to toggle, so only the icon is reset.
                if (dataArr == null || dataArr.size() == 0) {
                    img_all_select.setImageResource(R.mipmap.ic_selected_off);
                    return;
                }
                // The next press clears every flag if the last one set them all, otherwise it sets
                // them all.
                if (allHadSelected) {
                    for (ImageModel imageModel : dataArr) {
                        imageModel.setOnSelected(false);
                    }
                    allHadSelected = false;
                    img_all_select.setImageResource(R.mipmap.ic_selected_off);
                } else {
                    for (ImageModel imageModel : dataArr) {
                        imageModel.setOnSelected(true);
                    }
                    allHadSelected = true;
                    img_all_select.setImageResource(R.mipmap.ic_selected_on);
                }

                // A fresh adapter over the same list redraws every cell with the new flags.
                gridView.setAdapter(new GridViewAdapter(getActivity(), dataArr));
            }
        });
        ImageButton ib_delete = view.findViewById(R.id.ib_delete);
        ib_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataArr == null || dataArr.size() == 0) {
                    alertView = new AlertView(getResources().getString(R.string.alt_title_hint), getResources().getString(R.string.alt_message_no_photo), getResources().getString(R.string.alt_item_cancel), null, null,
                            getActivity(), AlertView.Style.Alert, null);
                    alertView.show();
                    return;
                }
                // The confirm callback deletes exactly this snapshot, the photos counted in its
                // message, even if selection changes while the dialog is open.
                final List<ImageModel> selected = new ArrayList<>();
                for (ImageModel imageModel : dataArr) {
                    if (imageModel.isOnSelected()) {
                        selected.add(imageModel);
                    }
                }
                if (selected.size() == 0) {
                    alertView = new AlertView(getResources().getString(R.string.alt_title_hint), getResources().getString(R.string.alt_message_no_select_photo), getResources().getString(R.string.alt_item_cancel), null, null,
                            getActivity(), AlertView.Style.Alert, null);
                    alertView.show();
                } else {
                    // Three selected photos give the two resource strings with " 3 " between them.
                    String msg = getResources().getString(R.string.alt_message_delete_photo1) + " " + selected.size() + " " + getResources().getString(R.string.alt_message_delete_photo2);
                    alertView = new AlertView(getResources().getString(R.string.alt_title_hint), msg, getResources().getString(R.string.alt_item_cancel), null, new String[]{getResources().getString(R.string.alt_item_confirm)},
                            getActivity(), AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            // The dialog's extra-items array holds only the confirm entry, which
                            // arrives as position 0.
                            switch (position) {
                                case 0:
                                    Dbug.i(tag, "删除图片");
                                    FileHelper.deletePhotos(selected);
                                    // Reloads so the grid and dataArr no longer list the deleted
                                    // photos.
                                    LoadPhotoFragment.this.onRefresh();
                                    break;
                            }
                        }
                    });
                    alertView.show();

                }
            }
        });


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // GridViewAdapter.getView stores the cell holder as the view tag.
                GridViewAdapter.GridViewCell gridViewCell = (GridViewAdapter.GridViewCell) view.getTag();

                // position indexes the fragment's list, the same list the current adapter was
                // built from.
                ImageModel item = dataArr.get(position);
                if (!isOnSelectedMode) {
                    Intent intent = new Intent(getActivity(), ShowImageActivity.class);
                    intent.putExtra("img", item.getPath());
                    intent.putExtra("name", item.getName());
                    startActivity(intent);
                } else {
                    if (gridViewCell == null)
                        return;
                    // Changes the flag and only this cell's mark, without rebuilding the adapter.
                    item.setOnSelected(!item.isOnSelected());
                    if (item.isOnSelected()) {
                        gridViewCell.imageSelected.setImageResource(R.mipmap.ic_selected_on);
                    } else {
                        gridViewCell.imageSelected.setImageResource(R.mipmap.ic_selected_off);
                        // After a deselection not all photos are selected, so the select-all state
                        // and icon are cleared; selecting the last unselected photo does not set
                        // them again.
                        if (allHadSelected) {
                            allHadSelected = false;
                            img_all_select.setImageResource(R.mipmap.ic_selected_off);
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment leaves selection mode and reloads the photos.
        allHadSelected = false;
        isOnSelectedMode = false;
        v_bottom.setVisibility(View.GONE);
        img_all_select.setImageResource(R.mipmap.ic_selected_off);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Also called from onResume, refresh and after deletion; stopping the spinner has no
        // effect when it was not running.
        dataArr = FileHelper.getPhotos();
        gridView.setAdapter(new GridViewAdapter(getActivity(), dataArr));
        mSwipeLayout.setRefreshing(false);
    }

    public void refresh() {
        onRefresh();
    }

    public void setOnSelectMode(boolean onSelectMode) {
        // Closes an open hint or delete dialog so it cannot act after the mode has changed.
        if (alertView != null && alertView.isShowing()) {
            alertView.dismiss();
        }
        isOnSelectedMode = onSelectMode;
        // The new adapter shows or hides selection marks according to the mode just set.
        gridView.setAdapter(new GridViewAdapter(getActivity(), dataArr));
        if (onSelectMode) {
            v_bottom.setVisibility(View.VISIBLE);
        } else {
            v_bottom.setVisibility(View.GONE);
            allHadSelected = false;
            // The adapter is already set above, so an empty list only skips the flag reset.
            if (dataArr == null || dataArr.size() == 0) {
                return;
            }
            // Clearing every flag makes the next selection mode start with nothing selected.
            for (ImageModel imageModel : dataArr) {
                imageModel.setOnSelected(false);
            }
            img_all_select.setImageResource(R.mipmap.ic_selected_off);
        }
    }

    /**
     * Keeps its own reference to the list it was built with, so a list that the fragment replaces
     * later needs a new adapter to appear.
     */
    class GridViewAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        List<ImageModel> dataArr;

        public GridViewAdapter(Context context, List<ImageModel> dataArr) {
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

        /**
         * Reuses convertView and its GridViewCell tag when given and inflates a cell only
         * otherwise; every field is set on each call because a recycled view still shows its
         * previous photo.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            GridViewCell gridViewCell;
            if (convertView == null) {
                gridViewCell = new GridViewCell();
                view = layoutInflater.inflate(R.layout.view_grid_item_photo, null);
                gridViewCell.imageView = view.findViewById(R.id.img_item);
                gridViewCell.nameTV = view.findViewById(R.id.tv_item_name);
                gridViewCell.imageSelected = view.findViewById(R.id.img_selected);
                view.setTag(gridViewCell);
            } else {
                view = convertView;
                gridViewCell = (GridViewCell) convertView.getTag();
            }
            gridViewCell.setImageWithPath(dataArr.get(position).getPath());
            gridViewCell.setName(dataArr.get(position).getName());
            if (isOnSelectedMode) {
                gridViewCell.imageSelected.setVisibility(View.VISIBLE);
                if (dataArr.get(position).isOnSelected()) {
                    gridViewCell.imageSelected.setImageResource(R.mipmap.ic_selected_on);
                } else {
                    gridViewCell.imageSelected.setImageResource(R.mipmap.ic_selected_off);
                }
            } else {
                // Drawing a cell outside selection mode also clears that photo's flag, so photos
                // start unselected when selection mode is entered.
                gridViewCell.imageSelected.setVisibility(View.GONE);
                dataArr.get(position).setOnSelected(false);
                gridViewCell.imageSelected.setImageResource(R.mipmap.ic_selected_off);
            }
            return view;
        }

        /**
         * Holds one cell's views so getView and the tap handler need not look them up again.
         */
        public class GridViewCell {
            public ImageView imageView;
            public ImageView imageSelected;
            public TextView nameTV;


            public void setImageWithPath(String path) {
                // Glide loads the path asynchronously and ties the request to the activity's
                // lifecycle.
                Glide.with(LoadPhotoFragment.this.getActivity()).load(path).into(imageView);
            }

            // photo names are a millisecond timestamp followed by ".jpg"
            public void setName(String name) {
                // Removes every ".jpg"; the rest must parse as a long, or parseLong throws
                // NumberFormatException.
                name = name.replace(".jpg", "");
                // A new formatter on each call, using the default locale and time zone, shows
                // month-day and 24-hour time of that instant.
                final SimpleDateFormat MMddHHmmss = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
                nameTV.setText(MMddHHmmss.format(Long.parseLong(name)));
            }
        }

    }
}
