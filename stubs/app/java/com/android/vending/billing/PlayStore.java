/*
 * Stand-in for the app store's in-app billing, which can't be had here: it knows the app's two
 * products and their prices, and every product stays unpaid. A purchase asks the user nothing and
 * is never completed.
 */
package com.android.vending.billing;

import android.app.Activity;

public class PlayStore {

	public static final String SKU_SLEEP_MODE = "sleep_mode";
	public static final String SKU_NO_ADS = "no_ads";

	public static String get_price(String sku) {
		if (SKU_SLEEP_MODE.equals(sku))
			return "$0.99";
		if (SKU_NO_ADS.equals(sku))
			return "$1.99";
		return "";
	}

	public static boolean is_purchased(String sku) {
		return false;
	}

	/**
	 * Returns whether the product is paid once the purchase ends: never.
	 */
	public static boolean purchase(Activity activity, String sku) {
		return is_purchased(sku);
	}
}
