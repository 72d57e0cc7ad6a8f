/*
 * Robolectric tests of the settings screen against the running app: each opens SettingsFragment
 * from the settings button and works its rows by index (1 image cache, 2 history, 3 Wi-Fi only, 4
 * sleep timer, 6 and 7 the two purchases). Streams come from the local tracks server through
 * search, Wi-Fi is faked through the shadow ConnectivityManager, and the PlayStore stub keeps both
 * products unpaid, so the paid sleep test sets the purchased flag on Tuner directly.
 */
package com.selreza.tuner4sc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings: image cache, history, Wi-Fi only, the sleep timer and the purchases
 */
public class SettingsTest extends AppTest {

	SettingsFragment open_settings() {
		host.tuner.findViewById(R.id.IB_setting).performClick();
		// Gives the fragment transaction 100 ms on the main looper so settings_fragment is set and
		// laid out.
		host.idle(100);
		return host.tuner.settings_fragment;
	}

	String value(SettingsFragment settings, int row) {
		ListView rows = settings.lv_settings;
		// Builds the row afresh from the adapter, so it shows current values even for rows not on
		// screen.
		return text(rows.getAdapter().getView(row, null, rows), R.id.fragment_settings_item_value);
	}

	void set_wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) host.tuner.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi NetworkInfo is always available; only its connected flag and state follow the
		// argument.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Searches the tracks API for the words and plays the first result */
	void play_search_result(String words) throws Exception {
		host.tuner.search_clicked_icon();
		android.widget.EditText field = (android.widget.EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.et_search);
		ListView results = dialog_list(R.id.lv_search);
		field.setText(words);
		// Action id 0 is EditorInfo.IME_ACTION_UNSPECIFIED; the search starts on it as it does on
		// IME_ACTION_SEARCH in TunerTest.
		field.onEditorAction(0);
		// The results adapter is only set once the server's answer arrives.
		assertTrue(host.idle_until(() -> results.getAdapter() != null, 5000));
		click(results, 0);
	}

	@Test
	public void image_cache_size_and_clearing_history_count_and_clearing() throws Exception {
		play_search_result("rainy");
		assertTrue(host.idle_until(() -> host.service.isPlaying() && host.server.artwork_requests.contains("103-t500x500.png"), 5000));
		host.idle(500);
		File cache = new File(Environment.getExternalStorageDirectory(), "Tuner4sc/image_cache");
		assertTrue(cache.list().length > 0);
		SettingsFragment settings = open_settings();
		assertTrue(settings.folder_size > 0);
		assertEquals("1 tracks", value(settings, 2));
		ListView rows = settings.lv_settings;
		// Clicks go to the visible rows, so their values are read from getChildAt rather than
		// rebuilt: clearing the cache deletes the folder itself and shows 0.0 MBs.
		click(rows, 1);
		assertEquals("0.0 MBs", text(rows.getChildAt(1), R.id.fragment_settings_item_value));
		assertFalse(cache.exists());
		click(rows, 2);
		assertEquals("0 tracks", text(rows.getChildAt(2), R.id.fragment_settings_item_value));
		// Clearing history deletes the history playlist, not just its tracks.
		assertFalse(Playlist.get_all_PlayLists_names().contains("history"));
	}

	@Test
	public void wifi_only_is_kept_and_obeyed_by_downloads_and_the_service() throws Exception {
		set_wifi(true);
		SettingsFragment settings = open_settings();
		host.idle(100);
		CheckBox wifi_only = (CheckBox) settings.lv_settings.getChildAt(3).findViewById(R.id.fragment_settings_item_wifi);
		assertEquals(View.VISIBLE, wifi_only.getVisibility());
		// The click writes wifi_only to the "settings" preferences at once.
		wifi_only.performClick();
		assertTrue(host.tuner.getSharedPreferences("settings", 0).getBoolean("wifi_only", false));
		settings.getView().findViewById(R.id.fragment_settings_close).performClick();
		// a stream plays on Wi-Fi and pauses when Wi-Fi goes
		play_search_result("rainy");
		assertTrue(host.idle_until(() -> host.service.isPlaying(), 5000));
		set_wifi(false);
		// Changing the shadow alone sends nothing; the broadcast is what the app reacts to by
		// pausing.
		host.tuner.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertTrue(host.idle_until(() -> !host.service.isPlaying() && !host.tuner.main_player.playing, 3000));
		assertEquals("Wi-Fi disconnected", ShadowToast.getTextOfLatestToast());
		// without Wi-Fi no stream loads and no cover downloads
		host.tuner.send_request("https://api.soundcloud.com/tracks/105/stream");
		assertEquals("Wi-Fi only mode selected, please connect to Wi-Fi", ShadowToast.getTextOfLatestToast());
		assertEquals(null, host.tuner.drw_mgr.fetchBitmapOnThread(host.server.base() + "/artwork/105-t500x500.png"));
		assertFalse(host.server.artwork_requests.contains("105-t500x500.png"));
		assertTrue(open_settings().prefs.getBoolean("wifi_only", false));
		host.idle(100);
		// Reopened, the fragment reads wifi_only back and ticks the box once its list is laid out.
		assertTrue(((CheckBox) host.tuner.settings_fragment.lv_settings.getChildAt(3).findViewById(R.id.fragment_settings_item_wifi)).isChecked());
	}

	@Test
	public void unpaid_sleep_after_asks_for_the_purchase_and_the_store_keeps_both_unpaid() {
		SettingsFragment settings = open_settings();
		click(settings.lv_settings, 4);
		assertEquals("You need to purchase \"Sleep Mode\" to access this option !",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Rows 6 and 7 start purchases, which the stub never completes; both flags stay false and
		// the rows keep showing the store prices.
		click(settings.lv_settings, 6);
		click(settings.lv_settings, 7);
		assertFalse(host.tuner.sleep_mode_purchased);
		assertFalse(host.tuner.no_ads_purchased);
		assertEquals("$0.99", value(settings, 6));
		assertEquals("$1.99", value(settings, 7));
	}

	@Test
	public void paid_sleep_countdown_reaches_the_service_pauses_when_over_and_turns_off() throws Exception {
		// Set directly, since the PlayStore stub never reports a purchase.
		host.tuner.sleep_mode_purchased = true;
		play_local(0);
		assertTrue(host.idle_until(() -> host.service.isPlaying(), 3000));
		SettingsFragment settings = open_settings();
		click(settings.lv_settings, 4);
		ListView minutes = dialog_list(R.id.listitems_lv);
		assertEquals("5 minutes", row(minutes, 1));
		// Row 1 of the minutes dialog is 5 minutes; the service reports the chosen length as "5".
		click(minutes, 1);
		assertEquals("5", host.service.get_timer_duration());
		assertEquals("5 minutes", value(settings, 4));
		// a countdown chosen again replaces the first one
		Timer first = ReflectionHelpers.getField(host.service, "timer");
		click(settings.lv_settings, 4);
		click(dialog_list(R.id.listitems_lv), 2);
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1000));
		// the minutes are over
		host.service.new mainTask().run();
		assertTrue(host.idle_until(() -> !host.service.isPlaying() && !host.tuner.main_player.playing, 3000));
		click(settings.lv_settings, 4);
		// Row 0 is Off: it clears the countdown and the settings row shows Off.
		click(dialog_list(R.id.listitems_lv), 0);
		assertEquals("Off", host.service.get_timer_duration());
		assertFalse(host.service.countdownActive);
		assertEquals("Off", value(settings, 4));
		assertNotNull(settings.getView());
	}
}
