/*
 * Holds the intent extra key that the editor activity reads to decide whether to show ads.
 */
package com.zaldavio.aviaryfeather;

public class Constants {
	public static final String EXTRA_SHOW_ADS = "show-ads";
}
