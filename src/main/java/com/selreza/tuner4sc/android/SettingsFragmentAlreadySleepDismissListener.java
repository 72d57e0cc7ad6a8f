/*
 * Handles OK in the "Sleep Mode already purchased" alert. It only dismisses the dialog, and
 * onClick does not use the stored fragment.
 */
package com.selreza.tuner4sc.android;

import android.content.DialogInterface;

class SettingsFragmentAlreadySleepDismissListener implements DialogInterface.OnClickListener{
	
	final SettingsFragment fragment;
	
	SettingsFragmentAlreadySleepDismissListener(SettingsFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();		
	}

}
