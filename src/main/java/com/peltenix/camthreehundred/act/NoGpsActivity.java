/*
 * Shows the no-GPS screen from its layout and closes it when the base activity's bar back action
 * fires.
 */
package com.peltenix.camthreehundred.act;

import android.os.Bundle;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;

public class NoGpsActivity extends BaseAct{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_gps);
		setBackActionListener(new OnBaseActBarBackActionListener() {

			@Override
			public void backeAction() {
				finish();
			}
		});
	}


}
