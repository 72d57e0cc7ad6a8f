/*
 * Binds the settings rows from the fragment's MatrixCursor by overriding getView, so it moves the
 * cursor itself instead of relying on the from/to mapping. Only a row whose title starts with
 * "Wi-Fi" shows a checkbox, restored from the "wifi_only" preference. Rows whose value is "HEADER"
 * get a bold 14sp title and an empty value. All other rows show their value in normal text.
 */
package com.selreza.tuner4sc.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Settings list adapter. Rows are recycled, so every binding must set the checkbox visibility,
 * typeface, text size and value again.
 */
class SettingsFragmentCursorAdapter extends SimpleCursorAdapter{
	
	final SettingsFragment fragment;
	
	SettingsFragmentCursorAdapterViewHolder holder;
	Cursor cur;
	
	public SettingsFragmentCursorAdapter(SettingsFragment fragment, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.fragment = fragment;
		cur = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.fragment_settings_item, null);
			holder = new SettingsFragmentCursorAdapterViewHolder(this);
			holder.left_value = (TextView) convertView.findViewById(R.id.fragment_settings_item_setting);
			holder.right_value = (TextView) convertView.findViewById(R.id.fragment_settings_item_value);
			holder.cb_wifi = (CheckBox) convertView.findViewById(R.id.fragment_settings_item_wifi);
			convertView.setTag(holder);
		} else {
			holder = (SettingsFragmentCursorAdapterViewHolder) convertView.getTag();
		}
		// The list position is the cursor row, because load_lv adds one row per item in display
		// order.
		cur.moveToPosition(position);
		if (cur.getString(cur.getColumnIndex("setting")).startsWith("Wi-Fi")){
			holder.cb_wifi.setVisibility(CheckBox.VISIBLE);
			boolean wifi_only = fragment.prefs.getBoolean("wifi_only", false);
			holder.cb_wifi.setChecked(wifi_only);
			// The state is restored before the new listener is attached, so filling in a fresh row
			// does not write the preference back.
			holder.cb_wifi.setOnCheckedChangeListener(new SettingsFragmentWifiCheckListener(this));
		} else {
			// INVISIBLE, rather than GONE, keeps the checkbox's space, so every row lays out the
			// same way.
			holder.cb_wifi.setVisibility(CheckBox.INVISIBLE);
		}
		holder.left_value.setText(cur.getString(cur.getColumnIndex("setting")));
		if (!cur.getString(cur.getColumnIndex("value")).equals("HEADER") ){
			holder.right_value.setText(cur.getString(cur.getColumnIndex("value")));
			// A recycled header row takes back the normal size, which the value label keeps.
			holder.left_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.right_value.getTextSize());
			holder.left_value.setTypeface(null, Typeface.NORMAL);
		} else {
			holder.right_value.setText("");
			// The one-argument setTextSize uses scaled-pixel units.
			holder.left_value.setTextSize(14);
			holder.left_value.setTypeface(null, Typeface.BOLD);
		}
		
		return convertView;
	}
	
}
