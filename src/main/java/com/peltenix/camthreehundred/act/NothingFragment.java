/*
 * A fragment that only inflates the fragment_noting layout into its container without attaching
 * it, and has no state or behaviour of its own.
 */
package com.peltenix.camthreehundred.act;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseFragment;

public class NothingFragment extends BaseFragment{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view=inflater.inflate(R.layout.fragment_noting, container,false);
	return view;
  }

}
