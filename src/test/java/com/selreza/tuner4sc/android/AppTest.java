package com.selreza.tuner4sc.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tuner launched on the host for each test, and the taps a user makes
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	Host host;

	@Before
	public void setUp() throws Exception {
		host = Host.launch();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Lays the list out, as the screen would, and taps a row */
	void click(ListView lv, int position) {
		host.idle(50);
		shadowOf(lv).performItemClick(position);
	}

	/** The list of the dialog shown last */
	static ListView dialog_list(int id) {
		return (ListView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	static String row(ListView lv, int position) {
		return lv.getAdapter().getItem(position).toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens the library from the menu: 0 Playlists, 1 History, 2 Local music */
	PlayListFragment open_library(int mode) {
		host.tuner.findViewById(R.id.IB_main).performClick();
		click(dialog_list(R.id.LV_dialog), mode);
		host.idle(100);
		return host.tuner.playlist_fragment;
	}

	/** Plays the local track at this row through its options */
	void play_local(int position) {
		click(open_library(2).lv_lists, position);
		click(dialog_list(R.id.LV_options), 0);
	}

	/** Saves the device's tracks as a playlist, as listed in the library */
	void save_local_playlist(String name) throws Exception {
		Playlist playlist = new Playlist(name);
		playlist.list.addAll(open_library(2).PL_loaded.list);
		playlist.save();
		host.tuner.PlayListClosed();
	}
}
