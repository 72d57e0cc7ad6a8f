/*
 * Keeps the two labels and the Wi-Fi checkbox of one settings row, stored in the row's tag for
 * reuse.
 */
package com.selreza.tuner4sc.android;

import android.widget.CheckBox;
import android.widget.TextView;

class SettingsFragmentCursorAdapterViewHolder{
	
	final SettingsFragmentCursorAdapter adapter;
	
	TextView left_value;
	TextView right_value;
	
	CheckBox cb_wifi;
	
	SettingsFragmentCursorAdapterViewHolder(SettingsFragmentCursorAdapter adapter){
		this.adapter = adapter;
	}
}
