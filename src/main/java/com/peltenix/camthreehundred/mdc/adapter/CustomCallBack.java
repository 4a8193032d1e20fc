/*
 * Single-method callback through which adapters hand one untyped value back to their owner.
 */
package com.peltenix.camthreehundred.mdc.adapter;

public interface CustomCallBack {

	public void TaskCallBack(Object object);

}
