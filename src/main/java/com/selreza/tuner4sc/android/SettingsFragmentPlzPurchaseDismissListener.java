package com.selreza.tuner4sc.android;

import android.content.DialogInterface;

/**
 * The OK button only closes the dialog; nothing else changes.
 */
class SettingsFragmentPlzPurchaseDismissListener implements DialogInterface.OnClickListener{
	
	final SettingsFragment fragment;
	
	SettingsFragmentPlzPurchaseDismissListener(SettingsFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();		
	}

}
