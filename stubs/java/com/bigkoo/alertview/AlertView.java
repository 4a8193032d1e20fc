// Stand-in for the AlertView library (not served): an alert with title, message, an optional
// extra view and a row of buttons, built in code on android.app.Dialog.
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertView {

    /**
     * Only Alert exists in this stub; the library's Style also offers ActionSheet.
     */
    public enum Style {
        Alert
    }

    /** Position reported for the cancel button. */
    private static final int CANCELPOSITION = -1;

    private final Dialog mDialog;
    private final FrameLayout mExtContainer;
    private final OnItemClickListener mListener;

    /**
     * Buttons: cancel (position -1) first, then destructive ones and then the others, numbered
     * together from 0.
     */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener onItemClickListener) {
        mListener = onItemClickListener;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(10 * density);
        box.setBackground(bg);

        if (title != null) {
            TextView tvTitle = new TextView(context);
            tvTitle.setText(title);
            tvTitle.setTextColor(Color.BLACK);
            tvTitle.setTextSize(18);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setGravity(Gravity.CENTER);
            box.addView(tvTitle);
        }
        if (msg != null) {
            TextView tvMsg = new TextView(context);
            tvMsg.setText(msg);
            tvMsg.setTextColor(Color.DKGRAY);
            tvMsg.setTextSize(15);
            tvMsg.setGravity(Gravity.CENTER);
            tvMsg.setPadding(0, pad / 2, 0, 0);
            box.addView(tvMsg);
        }
        mExtContainer = new FrameLayout(context);
        box.addView(mExtContainer);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, pad / 2, 0, 0);
        box.addView(buttons);
        if (cancel != null) {
            addButton(context, buttons, cancel, Color.GRAY, CANCELPOSITION);
        }
        int position = 0;
        if (destructive != null) {
            for (String text : destructive) {
                addButton(context, buttons, text, Color.RED, position++);
            }
        }
        if (others != null) {
            for (String text : others) {
                addButton(context, buttons, text, 0xFF007AFF, position++);
            }
        }

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(box);
        mDialog.setCanceledOnTouchOutside(false);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void addButton(Context context, LinearLayout row, String text, int color, final int position) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(color);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onItemClick(AlertView.this, position);
                }
            }
        });
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** Shows the view between the message and the buttons. */
    public AlertView addExtView(View extView) {
        mExtContainer.addView(extView);
        return this;
    }

    /** Raises the alert by marginBottom pixels (0 puts it back in the middle). */
    public void setMarginBottom(int marginBottom) {
        Window window = mDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.y = -marginBottom;
            window.setAttributes(lp);
        }
    }

    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
