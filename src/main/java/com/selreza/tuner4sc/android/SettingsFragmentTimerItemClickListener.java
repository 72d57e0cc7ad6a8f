/*
 * Handles a choice in the sleep-timer dialog. "Cancel" only closes it. "Off" or a label such as
 * "15 minutes" sends "Timer Off" or "Timer 15" to the host, stores "Off" or "15" in timer_duration
 * and rebuilds the settings list. The dialog is dismissed in every case.
 */
package com.selreza.tuner4sc.android;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class SettingsFragmentTimerItemClickListener implements AdapterView.OnItemClickListener{

	final SettingsFragment fragment;
	private final Dialog dialog;
	
	SettingsFragmentTimerItemClickListener(SettingsFragment fragment, Dialog dialog){
		this.fragment = fragment;
		this.dialog = dialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String item = ((TextView) view).getText().toString();
		if (item.equals("Cancel")){
			dialog.dismiss();
		} else if (item.equals("Off")){
			fragment.tuner.OptionSelected("Timer Off");
			fragment.timer_duration = "Off";
			fragment.load_lv();
		} else {
			// "15 minutes" splits into "15" and "minutes"; a label with no space changes nothing.
			String[] split = item.split(" ");
			if (split.length>1){
				fragment.tuner.OptionSelected("Timer "+split[0]);
				fragment.timer_duration = split[0];
				fragment.load_lv();
			}
		}
		dialog.dismiss();
	}

}
