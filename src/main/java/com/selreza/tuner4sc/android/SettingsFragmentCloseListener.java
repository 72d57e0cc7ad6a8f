/*
 * Close-button handler that hands closing to the host through tuner.onSettingsClosed(). It depends
 * on the fragment still being attached.
 */
package com.selreza.tuner4sc.android;

import android.view.View;

class SettingsFragmentCloseListener implements android.view.View.OnClickListener{

	final SettingsFragment fragment;
	
	SettingsFragmentCloseListener(SettingsFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View view) {
		fragment.tuner.onSettingsClosed();
	}

}
