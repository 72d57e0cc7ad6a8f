/*
 * Robolectric tests that reach Tuner's features through its buttons as a user would, with the app
 * started against the local tracks server by host. Dialogs are found through the shadows' latest
 * dialog, fragments through the fields Tuner keeps and their tags in the fragment manager, and
 * messages through the latest toast; asynchronous work such as searching is awaited with
 * host.idle_until.
 */
package com.selreza.tuner4sc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, search, settings, equalizer, share, info and menu, through Tuner as a user reaches them
 */
public class TunerTest extends AppTest {

	@Test
	public void start_shows_player_and_mini_player_and_binds_service() {
		assertTrue(host.tuner.findViewById(R.id.IB_main_play).isShown());
		assertTrue(host.tuner.findViewById(R.id.ib_floating_play).isShown());
		assertNotNull(host.tuner.mService);
		// The service runs in the foreground from the start, so its notification exists before
		// anything plays.
		assertNotNull(shadowOf(host.service).getLastForegroundNotification());
	}

	@Test
	public void search_lists_tracks_and_a_result_plays() throws Exception {
		host.tuner.findViewById(R.id.IB_search).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText words = (EditText) dialog.findViewById(R.id.et_search);
		final ListView results = (ListView) dialog.findViewById(R.id.lv_search);
		words.setText("night");
		// The search starts from the keyboard's search action; results arrive asynchronously and
		// the adapter is only set once they do.
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(host.idle_until(() -> results.getAdapter() != null, 5000));
		// The server has two tracks matching "night"; the first maps its fields onto Song, with
		// the duration as ISO 8601 text (PT3M5S is 3 min 5 s), the stream URL as videoID and the
		// artwork on the local server.
		assertEquals(2, results.getAdapter().getCount());
		Song first = (Song) results.getAdapter().getItem(0);
		assertEquals("Night Drive", first.song_name);
		assertEquals("Luna Waves", first.album);
		assertEquals("PT3M5S", first.duration);
		assertEquals("https://api.soundcloud.com/tracks/101/stream", first.videoID);
		assertTrue(first.image_url.endsWith("/artwork/101-t500x500.png"));
		click(results, 0);
		assertTrue(host.idle_until(() -> host.service.isPlaying(), 5000));
		final TextView name = (TextView) host.tuner.findViewById(R.id.song_name);
		assertTrue(host.idle_until(() -> name.getText().toString().equals("Night Drive"), 3000));
		assertEquals("Luna Waves", ((TextView) host.tuner.findViewById(R.id.album_name)).getText().toString());
	}

	@Test
	public void search_without_words_or_matches_says_so() throws Exception {
		// search_clicked_icon opens the same dialog as the search button.
		host.tuner.search_clicked_icon();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText words = (EditText) dialog.findViewById(R.id.et_search);
		// An empty field is answered at once with a toast, so no idling is needed.
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Please type what to search for", ShadowToast.getTextOfLatestToast());
		words.setText("no such words");
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(host.idle_until(() -> "No tracks found".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Nothing listens on port 1, so the connection fails; the changed api_base takes effect on
		// the next search without reopening the dialog.
		host.tuner.prefs.edit().putString("api_base", "http://127.0.0.1:1").commit();
		words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(host.idle_until(() -> "Unable to search, please try again".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void settings_open_with_values_and_close() {
		host.tuner.findViewById(R.id.IB_setting).performClick();
		host.idle(100);
		SettingsFragment settings = host.tuner.settings_fragment;
		assertTrue(settings.isVisible());
		ListView rows = settings.lv_settings;
		// Eight rows; row 4 is the sleep timer, Off by default, and row 6 shows the sleep mode
		// price from the store.
		assertEquals(8, rows.getAdapter().getCount());
		View image_cache = rows.getAdapter().getView(1, null, rows);
		assertEquals("Clear Image Cache", text(image_cache, R.id.fragment_settings_item_setting));
		assertEquals("Off", text(rows.getAdapter().getView(4, null, rows), R.id.fragment_settings_item_value));
		assertEquals("$0.99", text(rows.getAdapter().getView(6, null, rows), R.id.fragment_settings_item_value));
		settings.getView().findViewById(R.id.fragment_settings_close).performClick();
		host.idle(100);
		// Closing removes the fragment, so its "settings" tag no longer resolves.
		assertTrue(host.tuner.getSupportFragmentManager().findFragmentByTag("settings") == null);
	}

	@Test
	public void equalizer_opens_with_the_service_bands_and_closes() {
		host.tuner.findViewById(R.id.IB_equalizer).performClick();
		host.idle(100);
		EqualizerFragment equalizer = host.tuner.equalizer_fragment;
		View view = equalizer.getView();
		// Eleven presets with "User preset" last; the band labels show a first band at 75 Hz and a
		// range of -15 to 15 dB.
		assertEquals(11, equalizer.spnr_preset.getAdapter().getCount());
		assertEquals("User preset", equalizer.spnr_preset.getAdapter().getItem(10));
		assertEquals("75", text(view, R.id.tv_eq_fragment_level1_hz));
		assertEquals("-15dB", text(view, R.id.tv_eq_fragment_min_db_label));
		assertEquals("15dB", text(view, R.id.tv_eq_fragment_max_db_label));
		// The layout's sixth band holder stays hidden for the bands given.
		assertEquals(View.GONE, view.findViewById(R.id.rl_eq_fragment_level_holder6).getVisibility());
		view.findViewById(R.id.btn_close).performClick();
		host.idle(100);
		assertTrue(host.tuner.getSupportFragmentManager().findFragmentByTag("equalizer") == null);
	}

	@Test
	public void share_on_facebook_or_by_link_and_without_a_song_says_so() {
		host.tuner.findViewById(R.id.IB_share).performClick();
		// With no song on the player, sharing only shows a toast.
		assertEquals("No song selected", ShadowToast.getTextOfLatestToast());
		Song song = new Song(0);
		song.song_name = "Night Drive";
		song.perma_link = "http://127.0.0.1/luna/101";
		// The player keeps this Song object, so changing its perma_link below changes the next
		// share dialog.
		host.tuner.main_player.set_Song_(song);
		host.tuner.findViewById(R.id.IB_share).performClick();
		ListView options = dialog_list(R.id.LV_dialog);
		// With a link there are six options; option 0 starts the Facebook SDK's FacebookActivity.
		assertEquals(6, options.getAdapter().getCount());
		click(options, 0);
		assertEquals("com.facebook.FacebookActivity", shadowOf(host.tuner).getNextStartedActivity().getComponent().getClassName());
		host.tuner.findViewById(R.id.IB_share).performClick();
		options = dialog_list(R.id.LV_dialog);
		assertEquals("Copy URL", row(options, 4));
		// Copy URL puts the song's perma_link on the clipboard.
		click(options, 4);
		assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) host.tuner.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(song.perma_link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		song.perma_link = null;
		host.tuner.findViewById(R.id.IB_share).performClick();
		options = dialog_list(R.id.LV_dialog);
		// Without a link only four options remain, Cancel last at index 3, and clicking it closes
		// the dialog.
		assertEquals(4, options.getAdapter().getCount());
		assertEquals("Cancel", row(options, 3));
		click(options, 3);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void info_shows_the_name_and_version() {
		host.tuner.findViewById(R.id.IB_info).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tuner", shadowOf(info).getTitle().toString());
		// Only the message's ending is checked, the version text.
		assertTrue(shadowOf(info).getMessage().toString().endsWith("Version 1.0"));
	}

	@Test
	public void menu_opens_the_library_in_each_mode() {
		// Menu rows 0 to 2 in this order; each pass reopens the menu and closes the library so the
		// next mode starts from the player.
		String[] modes = { "Playlists", "History", "Local music" };
		for (int i = 0; i < modes.length; i++) {
			host.tuner.findViewById(R.id.IB_main).performClick();
			ListView options = dialog_list(R.id.LV_dialog);
			assertEquals(modes[i], row(options, i));
			click(options, i);
			host.idle(100);
			PlayListFragment library = host.tuner.playlist_fragment;
			assertTrue(library.isVisible());
			// Only the History row sets history_mode and only Local music sets local_mode;
			// Playlists sets neither.
			assertEquals(i == 1, library.history_mode);
			assertEquals(i == 2, library.local_mode);
			library.getView().findViewById(R.id.btn_PL_close).performClick();
			host.idle(100);
			assertTrue(host.tuner.getSupportFragmentManager().findFragmentByTag("library") == null);
		}
	}
}
