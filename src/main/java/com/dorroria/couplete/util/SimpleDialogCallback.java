/*
 * A DialogCallback base where subclasses supply only onPositive, and onNegative does nothing.
 */
package com.dorroria.couplete.util;

public abstract class SimpleDialogCallback implements DialogCallback {
	@Override
	public abstract void onPositive(Object object);
	@Override
	public void onNegative() { }
}
