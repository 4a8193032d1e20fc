/*
 * Shows the video screen titled with the launching intent's "name" extra; the bar's back action
 * finishes the activity.
 */
package com.peltenix.camthreehundred.act;

import android.content.Intent;
import android.os.Bundle;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;

public class VideoActivity extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		setBackActionListener(new OnBaseActBarBackActionListener() {
			@Override
			public void backeAction() {
				finish();
			}
		});
		Intent mIntent = getIntent();
		// getStringExtra returns null when the intent carries no "name" extra.
		String mTitle = mIntent.getStringExtra("name");
		setCenterTitle(mTitle);
	}
}
