/*
 * Lets a preference redraw its displayed value from its current stored state.
 */
package com.dorroria.couplete.util.widgets;

public interface PreferenceValueInterface {
	public void updateValue();
}
