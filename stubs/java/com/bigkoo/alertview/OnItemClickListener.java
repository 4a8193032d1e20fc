// Stand-in for the AlertView library (not served): the listener told which button was clicked.
package com.bigkoo.alertview;

public interface OnItemClickListener {
    /** o is the AlertView; position is -1 for cancel, else the button's index from 0. */
    void onItemClick(Object o, int position);
}
