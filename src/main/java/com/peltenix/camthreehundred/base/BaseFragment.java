package com.peltenix.camthreehundred.base;

import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Base of every fragment of the app.
 */
public class BaseFragment extends Fragment {

    private Toast mToastShort;

    /**
     * Reuses one Toast, so a new message replaces the visible one instead of queuing behind it.
     */
    public void showToastShort(int message) {
        if (getActivity() == null) {
            return;
        }
        String text = getResources().getString(message);
        if (mToastShort == null) {
            mToastShort = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        } else {
            mToastShort.setText(text);
        }
        mToastShort.show();
    }
}
