/*
 * Inflates the google_no_fragment layout and returns it as the fragment's view; the fragment holds
 * no state and handles no further lifecycle events.
 */
package com.peltenix.camthreehundred.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseFragment;

public class NoGoogleFragment extends BaseFragment{


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.google_no_fragment, container, false);
        return view;
    }
}
