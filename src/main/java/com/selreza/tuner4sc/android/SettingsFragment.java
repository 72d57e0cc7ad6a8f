/*
 * Full-screen dialog showing app settings and purchases as an eight-row list built in a
 * MatrixCursor. onAttach copies purchase flags and prices from the host Tuner activity. onCreate
 * reads the timer duration and the "settings" preferences, including analytics consent.
 * onCreateView and onResume both rebuild the list through load_lv. The separate listener classes
 * keep a reference to this fragment and call its package-level helpers and fields, so those
 * members are shared state. Analytics hits are sent only when "Allowing_Usage" is true.
 */
package com.selreza.tuner4sc.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SettingsFragment extends DialogFragment{
	
	SharedPreferences prefs;
	
	Tuner tuner;
	
	String timer_duration;
	
	ListView lv_settings;
	
	float folder_size;
	
	boolean purchased_sleep = false;
	boolean purchased_no_ads = false;
	private String price_sleep = "";
	private String price_no_ads = "";
	
	private Button close;
	private boolean usage_allowed = false;
	
	/**
	 * Shape of the callback the close button triggers on the host through
	 * tuner.onSettingsClosed().
	 */
	public interface onSettingsClose{
		public void onSettingsClosed();
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must be a Tuner or this cast throws. The flags and prices are copied
		// here, and onResume refreshes only the two flags.
		tuner = (Tuner)activity;
		this.purchased_sleep = tuner.sleep_mode_purchased;
		this.purchased_no_ads = tuner.no_ads_purchased;
		this.price_sleep = tuner.price_sleep;
		this.price_no_ads = tuner.price_no_ads;
		super.onAttach(activity);
	}
	@Override
	public void onDetach() {
		// The close and timer listeners use tuner without checking for null, so they can act only
		// while the fragment is attached.
		tuner = null;
		super.onDetach();
	}
	@Override
	public void onStart() {
		// usage_allowed is read in onCreate, which runs before onStart, so the screen hit follows
		// the stored consent.
		if (usage_allowed){
			Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	        t.setScreenName(this.getClass().getSimpleName());
	        t.send(new HitBuilders.AppViewBuilder().build());
		}
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// tuner is set in onAttach, which the lifecycle calls before onCreate.
		timer_duration = tuner.get_timer_dur();
		prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		usage_allowed = prefs.getBoolean("Allowing_Usage", false);
		super.onCreate(savedInstanceState);
	}
	
	final void send_ga(String category, String action, String label){
		if (usage_allowed){
			MyApplication application = (MyApplication) getActivity().getApplication();
			// Get tracker.
		    Tracker t = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
			// Build and send an Event.
			t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		}
	}
	
	/**
	 * Sums the lengths of the directory's direct entries only and does not descend into
	 * subfolders. A missing directory, or one whose listing returns null, gives 0.
	 */
	private static long dirSize(File dir) {
	    if (dir.exists()) {
	        long result = 0;
	        File[] fileList = dir.listFiles();
	        if (fileList == null) {
	            return result;
	        }
	        for(int i = 0; i < fileList.length; i++) {
	            result += fileList[i].length();
	        }
	        return result;
	    }
	    return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.settings_fragment, null);
		
		lv_settings = (ListView) root.findViewById(R.id.fragment_settings_lv);
		
		close = (Button) root.findViewById(R.id.fragment_settings_close);
		close.setOnClickListener(new SettingsFragmentCloseListener(this));
		
		load_lv();
		
		return root;
	}
	
	@Override
	public void onResume() {
		purchased_sleep = tuner.sleep_mode_purchased;
		purchased_no_ads = tuner.no_ads_purchased;
		load_lv();
		super.onResume();
	}

	final void load_lv(){
		
		String root = Environment.getExternalStorageDirectory().getPath();
	
		// When external storage cannot be read, folder_size keeps its last value, which is 0 on
		// the first build.
		if (Environment.getExternalStorageDirectory().canRead()){
			
			String path = root + "/Tuner4sc/image_cache";
			
			// Bytes to megabytes; for example, 3,145,728 bytes gives 3.0, shown as "3.0 MBs".
			folder_size = (dirSize (new File(path)) / 1024f / 1024f);
		} 
		
		int num_history = get_num_history();
		String cache_size = String.format(Locale.getDefault(), "%.1f", folder_size);
		
		// Both lists must stay the same length and in this order.
		// SettingsFragmentItemClickListener acts on positions 1, 2, 4, 6 and 7, and a "HEADER"
		// value marks a section title row.
		ArrayList<String> settings = new ArrayList<String>();
		settings.add("APP SETTING");
		settings.add("Clear Image Cache");
		settings.add("Clear history");
		settings.add("Wi-Fi only");
		settings.add("Sleep after");
		settings.add("PURCHASES");
		settings.add("Sleep Mode");
		settings.add("Remove Ads");
		
		ArrayList<String> values = new ArrayList<String>();
		values.add("HEADER");
		values.add(cache_size+" MBs");
		values.add(num_history+" tracks");
		values.add("");
		// timer_duration holds either "Off" or a bare number such as "15", which is shown as "15
		// minutes".
		values.add(timer_duration.equals("Off") ? timer_duration : timer_duration+" minutes");
		values.add("HEADER");
		values.add(purchased_sleep ? "Purchased" : price_sleep);
		values.add(purchased_no_ads ? "Purchased" : price_no_ads);
		
		String[] from = new String[] {"setting", "value"};
		int[] to = new int[] {R.id.fragment_settings_item_setting, R.id.fragment_settings_item_value};
		// The "_id" column is needed because cursor adapters require it.
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "setting", "value"} );
		
		for (int i = 0; i<settings.size(); i++){
			c.newRow()
					.add(i)
					.add(settings.get(i))
					.add(values.get(i));
		}
		
		// Each call builds a new adapter and click listener, replacing the old ones, so any change
		// to the row text is visible after the next call.
		SettingsFragmentCursorAdapter adapter = new SettingsFragmentCursorAdapter(this, this.getActivity(),  R.layout.fragment_settings_item,  c, from, to, 0);
		lv_settings.setAdapter(adapter);
		
		lv_settings.setOnItemClickListener(new SettingsFragmentItemClickListener(this));
	}

	protected void delete_history() {
		Playlist.del_PL("history");
	}

	/**
	 * Counts the entries of the "history" playlist; if loading fails, the error is printed and 0
	 * is returned.
	 */
	private int get_num_history() {
		int num=0;
		Playlist playlist = new Playlist("history");
		try {
			playlist.load();
			num = playlist.list.size();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return num;
	}

	protected void show_already_purchased_sleep() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("\"Sleep Mode\" already purchased");
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new SettingsFragmentAlreadySleepDismissListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected void show_already_purchased_no_ads() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("\"No Ads\" already purchased");
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new SettingsFragmentAlreadyNoAdsDismissListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void delete_image_cache() {
		DrawableManager.getInstance().delete_image_cache();
	}

	protected void show_timer_Dialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.listitems);
		dialog.setTitle("Sleep After");
		dialog.setCancelable(true);
		ListView lv = (ListView) dialog.findViewById(R.id.listitems_lv);
		
		ArrayList<String> list = new ArrayList<String>();
		// The timer listener matches "Off" and "Cancel" by their exact text and reads the number
		// before the first space from the other labels.
		list.add("Off");
		list.add("5 minutes");
		list.add("10 minutes");
		list.add("15 minutes");
		list.add("20 minutes");
		list.add("30 minutes");
		list.add("45 minutes");
		list.add("60 minutes");
		list.add("90 minutes");
		list.add("Cancel");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
		      android.R.layout.simple_list_item_1, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new SettingsFragmentTimerItemClickListener(this, dialog));
		dialog.show();
	}
	protected void show_plz_purchase() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("You need to purchase \"Sleep Mode\" to access this option !");
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new SettingsFragmentPlzPurchaseDismissListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
