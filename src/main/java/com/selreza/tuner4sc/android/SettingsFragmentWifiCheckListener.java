/*
 * Reacts to the Wi-Fi-only checkbox. It saves "wifi_only" with commit(), which writes
 * synchronously, then gives the new setting and the host's current Wi-Fi state to the host's
 * DrawableManager, and logs the change to analytics.
 */
package com.selreza.tuner4sc.android;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class SettingsFragmentWifiCheckListener implements CompoundButton.OnCheckedChangeListener{

	final SettingsFragmentCursorAdapter adapter;
	
	SettingsFragmentWifiCheckListener(SettingsFragmentCursorAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		SharedPreferences.Editor editor = adapter.fragment.prefs.edit();
        editor.putBoolean("wifi_only", isChecked);
        editor.commit();

        adapter.fragment.tuner.drw_mgr.set_check_wifi(isChecked);
		adapter.fragment.tuner.drw_mgr.set_wifi_state(adapter.fragment.tuner.get_wifi_state());
		
		adapter.fragment.send_ga("Settings", "wifi_only", String.valueOf(isChecked));

	}

}
