/*
 * Hosts a NoScrollViewPager with one page, a LocalFileFragmnt titled "Local Files", and keeps a
 * reference to that page.
 */
package com.peltenix.camthreehundred.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseFragment;
import com.peltenix.camthreehundred.comment.NoScrollViewPager;
import com.peltenix.camthreehundred.util.TitleFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class LoadedFragment extends BaseFragment {

    NoScrollViewPager viewPager;
    int onSelectIndex = 0;
    LocalFileFragmnt localFileFragmnt;

    /**
     * Stores the OnLoadTapViewChangeLinster that takes viewChanged(int) calls.
     */
    public void setLinster(OnLoadTapViewChangeLinster linster) {
        this.linster = linster;
    }

    OnLoadTapViewChangeLinster linster;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loaded, container, false);
        viewPager = view.findViewById(R.id.vp_view);
        List<Fragment> fragmentList = new ArrayList<>();
        // The page is kept in localFileFragmnt as it is added to the list.
        fragmentList.add(localFileFragmnt = new LocalFileFragmnt());

        // getChildFragmentManager nests the page inside this fragment so it follows this
        // fragment's lifecycle; the title array has one entry to match the one page.
        TitleFragmentPagerAdapter titleFragmentPagerAdapter = new TitleFragmentPagerAdapter(getChildFragmentManager(), fragmentList, new String[]{"Local Files"});
        viewPager.setAdapter(titleFragmentPagerAdapter);
        return view;
    }

    public interface OnLoadTapViewChangeLinster {
        void viewChanged(int timeStamp);
    }
}
