/*
 * Reports a dialog's positive choice with data, or a negative choice.
 */
package com.dorroria.couplete.util;

public interface DialogCallback {
	public void onPositive(Object data);
	public void onNegative();
}
