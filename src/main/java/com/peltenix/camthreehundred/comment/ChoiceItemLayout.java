/*
 * A LinearLayout that stores a checked flag and swaps its background colour resource each time the
 * flag is set.
 */
package com.peltenix.camthreehundred.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.peltenix.camthreehundred.R;

/**
 * Checkable item layout whose background reflects its checked state.
 */
public class ChoiceItemLayout extends LinearLayout implements Checkable {

    /**
     * Starts false, but no background is applied until setChecked is first called, since the
     * constructor sets none.
     */
    private boolean mChecked;


    public ChoiceItemLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        setBackgroundResource(checked ? R.color.dark_slate_blue_bg : R.color.dark_slate_blue);

    }

    @Override
    public void toggle() {
        // Goes through setChecked so the background follows the flag.
        setChecked(!mChecked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

}
