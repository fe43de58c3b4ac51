/*
 * A global mutable flag for ads, false unless code sets it to true.
 */
package com.weldetra.magandxxdownloadsmus;

public class Settings {

	public static boolean enableAds = false;

}
