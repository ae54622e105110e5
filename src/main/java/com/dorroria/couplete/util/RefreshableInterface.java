/*
 * Declares the two callbacks, refreshView and postRefresh, that refreshable components implement.
 */
package com.dorroria.couplete.util;

public interface RefreshableInterface {
	public void refreshView();
	public void postRefresh(boolean noMoreUI);
}
