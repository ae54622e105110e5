/*
 * One-method callback that delivers a single result of type T.
 */
package com.dorroria.couplete.util;

public interface Callback<T> {
	public void callback(T object);
}
