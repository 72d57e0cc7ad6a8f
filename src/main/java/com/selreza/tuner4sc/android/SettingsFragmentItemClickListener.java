/*
 * Dispatches taps on the settings list by position, which must match the row order built in
 * load_lv. Position 1 clears the image cache, 2 clears history, 4 opens the sleep timer, and 6 and
 * 7 start purchases. Header rows 0 and 5 and the Wi-Fi row 3 do nothing here.
 */
package com.selreza.tuner4sc.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class SettingsFragmentItemClickListener implements android.widget.AdapterView.OnItemClickListener{

	final SettingsFragment fragment;
	
	SettingsFragmentItemClickListener(SettingsFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position){
		case 1:

			fragment.delete_image_cache();

			// Only the tapped row's value text is updated in place; the list is not rebuilt.
			TextView cache_size = (TextView) view.findViewById(R.id.fragment_settings_item_value);
			cache_size.setText("0.0 MBs");
			fragment.send_ga("Settings", "Clear cache", "clear");
			break;
		case 2:
			fragment.delete_history();
			TextView num_tracks = (TextView) view.findViewById(R.id.fragment_settings_item_value);
			num_tracks.setText("0 tracks");
			fragment.send_ga("Settings", "Delete History", "deleted");
			break;
		case 4:
			if (fragment.purchased_sleep){
				fragment.show_timer_Dialog();
				fragment.send_ga("Settings", "Sleep Mode", "used");
			} else {
				// Without the Sleep Mode purchase, the timer is refused with an explanatory alert.
				fragment.show_plz_purchase();
			}
			break;
		case 6:
			if (fragment.tuner!=null){
				if (!fragment.purchased_sleep){
					fragment.tuner.purchase_sleep_mode();
					fragment.send_ga("Purchase_sleep", "Purchase", "pressed");
					// Re-reads the host's flag right after the purchase call, then rebuilds the
					// list so the row shows "Purchased" or the price.
					fragment.purchased_sleep = fragment.tuner.sleep_mode_purchased;
					fragment.load_lv();
				} else {
					fragment.show_already_purchased_sleep();
				}
			}
			break;
		case 7:
			if (fragment.tuner!=null){
				if (!fragment.purchased_no_ads){
					fragment.tuner.purchase_no_ads();
					fragment.send_ga("No_Ads", "Purchase", "pressed");
					fragment.purchased_no_ads = fragment.tuner.no_ads_purchased;
					fragment.load_lv();
				} else {
					fragment.show_already_purchased_no_ads();
				}
			}
			break;
		default:
			break;
		}
	}

}
