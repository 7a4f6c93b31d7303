/*
 * Declares the calls for registering and removing a back-press listener.
 */
package com.zaldavio.lightspeed;

public interface OnBackPressedObservable {

	void registerOnBackListener(MainActivity.OnBackListener backListener);

	void removeOnBackClickListener(MainActivity.OnBackListener onBackListener);

}
