/*
 * Update accepts a string and does nothing with it.
 */
package com.peltenix.camthreehundred.mdc;

public class CameraPeeker {
    public void Update(String vl) {

    }

}
