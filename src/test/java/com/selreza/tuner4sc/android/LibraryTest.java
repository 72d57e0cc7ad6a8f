/*
 * These tests drive the library dialog as a user would: opening a mode from the menu, tapping
 * rows, then choosing from the options and playlist dialogs. They use the device's three local
 * tracks, with playlists built by save_local_playlist. Results are checked by reading the playlist
 * files back through Playlist rather than trusting the fragment's lists. The last test uses
 * Playlist's static calls directly to check file round trips, reordering, counting and deletion.
 */
package com.selreza.tuner4sc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Local music, playlists and history through the library, and Playlist's own calls
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends AppTest {

	/** From a library row: Add to Playlist, then a playlist row (0 makes a new one named name) */
	void add_to_playlist(ListView rows, int position, int playlist, String name) {
		// Tapping a row opens its options, where row 1 is Add to Playlist; the list after that
		// offers a new playlist at row 0 and the existing ones after it.
		click(rows, position);
		click(dialog_list(R.id.LV_options), 1);
		click(dialog_list(R.id.LV_options), playlist);
		if (playlist == 0) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.et_new_playlist_name)).setText(name);
			dialog.findViewById(R.id.btn_add_PL).performClick();
		}
	}

	/** The colour at the middle of a row's image */
	static int centre(View row) {
		// The pixel at the centre of the row's image, used to tell album art from the placeholder.
		Bitmap image = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.search_row_img)).getDrawable()).getBitmap();
		return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
	}

	static ArrayList<String> names(String playlist) throws Exception {
		// Reads the file again on every call, so it reflects what was saved, not what the fragment
		// holds.
		Playlist pl = new Playlist(playlist);
		pl.load();
		ArrayList<String> names = new ArrayList<String>();
		for (Song song : pl.list)
			names.add(song.song_name);
		return names;
	}

	@Test
	public void local_music_lists_the_device_tracks_with_their_art() throws Exception {
		ListView rows = open_library(2).lv_lists;
		// The device has three tracks, so there are three rows.
		assertEquals(3, rows.getAdapter().getCount());
		// Lets the rows lay out and the art loading start before any child is read.
		host.idle(300);
		View first = rows.getChildAt(0), second = rows.getChildAt(1);
		assertEquals("Evening Walk.wav", text(first, R.id.search_row_song_name));
		assertEquals("Calm Album", text(first, R.id.search_row_album_name));
		assertEquals("00:03", text(first, R.id.search_row_duration));
		assertEquals("Highway.wav", text(second, R.id.search_row_song_name));
		// the album with a cover shows it, rounded; the other keeps the placeholder
		assertTrue(host.idle_until(() -> centre(rows.getChildAt(0)) == 0xFF8E24AA, 3000));
		assertEquals(0xFF3F51B5, centre(second));
		// A transparent corner shows the art is drawn rounded.
		assertEquals(0, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.search_row_img)).getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void a_local_track_goes_to_a_new_then_an_existing_playlist_refusing_blanks_and_repeats() throws Exception {
		ListView rows = open_library(2).lv_lists;
		// A name made only of spaces is refused; the dialog is then dismissed so the next call
		// starts from a fresh one.
		add_to_playlist(rows, 0, 0, "  ");
		assertEquals("Playlist name can't be empty !", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();
		add_to_playlist(rows, 0, 0, "Evening");
		// Row 1 picks the existing "Evening"; the song added later comes first in the saved list.
		add_to_playlist(rows, 1, 1, null);
		assertEquals("[Highway.wav, Evening Walk.wav]", names("Evening").toString());
		// Adding a song that is already there is refused, so the list keeps two songs.
		add_to_playlist(rows, 0, 1, null);
		assertEquals("Song already in Playlist", ShadowToast.getTextOfLatestToast());
		assertEquals(2, names("Evening").size());
	}

	@Test
	public void the_playing_song_goes_to_a_playlist_from_the_player() throws Exception {
		View add = host.tuner.findViewById(R.id.IB_add_PL);
		add.performClick();
		// With nothing playing, the add button only shows a warning.
		assertEquals("No song selected", ShadowToast.getTextOfLatestToast());
		play_local(0);
		assertTrue(host.idle_until(() -> host.service.isPlaying(), 3000));
		add.performClick();
		click(dialog_list(R.id.LV_dialog), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_add_pl).performClick();
		// An empty name is refused before anything is saved.
		assertEquals("Playlist name is null", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.et_pl_name)).setText("Walks");
		dialog.findViewById(R.id.button_add_pl).performClick();
		assertEquals("[Evening Walk.wav]", names("Walks").toString());
		add.performClick();
		ListView playlists = dialog_list(R.id.LV_dialog);
		// Row 0 makes a new playlist, so the saved "Walks" is listed at row 1.
		assertEquals("Walks", row(playlists, 1));
		click(playlists, 1);
		assertEquals("Song already in Playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playlists_list_their_counts_play_from_the_first_track_and_view() throws Exception {
		save_local_playlist("Road");
		ListView rows = open_library(0).lv_lists;
		host.idle(100);
		assertEquals("Road", text(rows.getChildAt(0), R.id.lv_line1));
		// The second line counts the songs in the saved playlist.
		assertEquals("3 tracks", text(rows.getChildAt(0), R.id.lv_line2));
		// View lists the songs
		click(rows, 0);
		// View (option 1) replaces the playlist rows with that playlist's songs.
		click(dialog_list(R.id.LV_options), 1);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("Highway.wav", ((Song) rows.getAdapter().getItem(1)).song_name);
		host.tuner.PlayListClosed();
		// Play
		click(open_library(0).lv_lists, 0);
		// Play (option 0) starts from the first track, sets the window background and makes "Road"
		// the current playlist.
		click(dialog_list(R.id.LV_options), 0);
		assertTrue(host.idle_until(() -> host.service.isPlaying(), 3000));
		assertTrue(host.tuner.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
		assertEquals("Road", host.tuner.current_PlayList.name);
		assertTrue(host.idle_until(() -> text(host.tuner.getWindow().getDecorView(), R.id.song_name).equals("Evening Walk.wav"), 2000));
		// Next moves on to the playlist's second song.
		host.tuner.findViewById(R.id.IB_next).performClick();
		assertTrue(host.idle_until(() -> text(host.tuner.getWindow().getDecorView(), R.id.song_name).equals("Highway.wav"), 3000));
	}

	/** A tap on a control inside a row of the library's edit list, as the screen delivers it */
	void tap(PlayListFragment library, int position, int control) {
		host.idle(50);
		DragSortListView list = library.lv_lists_edit;
		// Child views are indexed from the first visible row, so the list position has to be
		// shifted.
		View view = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(control);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		// The touch goes to the dialog's decor view at window coordinates, so the drag-sort list
		// handles it as it would a real touch and not as a direct click.
		View window = library.getDialog().getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Gives the removal or deletion time to finish before the list is checked.
		host.idle(500);
	}

	static ArrayList<String> edit_rows(PlayListFragment library) {
		ArrayList<String> names = new ArrayList<String>();
		// Only rows that have been laid out are children, so this lists the visible rows.
		for (int i = 0; i < library.lv_lists_edit.getChildCount(); i++)
			names.add(text(library.lv_lists_edit.getChildAt(i), R.id.lv_PL_track_name));
		return names;
	}

	@Test
	public void edit_reorders_and_removes_a_playlists_songs_then_deletes_playlists() throws Exception {
		save_local_playlist("Road");
		save_local_playlist("Drive");
		PlayListFragment library = open_library(0);
		ListView rows = library.lv_lists;
		// The order of playlists isn't fixed, so the row holding "Road" is found by name.
		int road = ((HashMap<?, ?>) rows.getAdapter().getItem(0)).get("PL_name").equals("Road") ? 0 : 1;
		click(rows, road);
		click(dialog_list(R.id.LV_options), 1);
		// View, Edit: the playlist's songs; a drag from the first row to the last swaps them
		library.btn_edit.performClick();
		host.idle(50);
		assertEquals("[Evening Walk.wav, Highway.wav, Morning Light.wav]", edit_rows(library).toString());
		// The drop listener is called directly instead of acting out a drag gesture.
		DropListener drag = (DropListener) ReflectionHelpers.getField(library.lv_lists_edit, "mDropListener");
		drag.drop(0, 2);
		assertEquals("[Morning Light.wav, Highway.wav, Evening Walk.wav]", names("Road").toString());
		// Removing row 1 saves the playlist at once; both the file and the edit list lose Highway.
		tap(library, 1, R.id.remove_track);
		assertEquals("[Morning Light.wav, Evening Walk.wav]", names("Road").toString());
		assertEquals("[Morning Light.wav, Evening Walk.wav]", edit_rows(library).toString());
		// Done returns to the songs
		library.btn_edit.performClick();
		assertEquals(View.VISIBLE, rows.getVisibility());
		assertEquals("Morning Light.wav", ((Song) rows.getAdapter().getItem(0)).song_name);
		host.tuner.PlayListClosed();
		// The playlists' edit list opens every time and its delete control deletes
		library = open_library(0);
		// Two presses open and close the edit mode, leaving the button at "Edit"; the third press
		// has to open it again.
		library.btn_edit.performClick();
		library.btn_edit.performClick();
		assertEquals("Edit", library.btn_edit.getText().toString());
		library.btn_edit.performClick();
		host.idle(50);
		// Row positions follow the list, so the delete control is found through Road's name.
		int delete = edit_rows(library).indexOf("Road");
		tap(library, delete, R.id.lv_PL_delete_PL);
		assertEquals("[Drive]", Playlist.get_all_PlayLists_names().toString());
		assertEquals("[Drive]", edit_rows(library).toString());
		// Deleting Road leaves Drive's file whole, with all three songs.
		assertEquals(3, names("Drive").size());
	}

	@Test
	public void history_lists_the_songs_played_newest_first() throws Exception {
		play_local(0);
		assertTrue(host.idle_until(() -> host.service.isPlaying(), 3000));
		// Each play_local call opens the library afresh; the waits make sure the service has taken
		// each song before the next one starts.
		play_local(2);
		assertTrue(host.idle_until(() -> names("history").size() == 2, 3000));
		play_local(0);
		// Playing a song again moves it to the top instead of adding a second entry, so history
		// keeps two entries.
		assertTrue(host.idle_until(() -> names("history").get(0).equals("Evening Walk.wav"), 3000));
		ListView rows = open_library(1).lv_lists;
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Evening Walk.wav", ((Song) rows.getAdapter().getItem(0)).song_name);
		assertEquals("Morning Light.wav", ((Song) rows.getAdapter().getItem(1)).song_name);
	}

	@Test
	public void playlist_files_keep_fields_and_order_list_counts_and_delete() throws Exception {
		// Five songs with every field filled; only song 1 has a perma_link, so both a value and
		// null are stored.
		Playlist pl = new Playlist("Mix");
		for (int i = 0; i < 5; i++) {
			Song song = new Song(i);
			song.song_name = "Song " + i;
			song.album = "Album " + i;
			song.duration = "PT" + i + "M1S";
			song.image_url = "http://127.0.0.1/" + i + ".png";
			song.videoID = "/music/" + i + ".wav";
			song.perma_link = i == 1 ? "http://127.0.0.1/song/1" : null;
			pl.list.add(song);
		}
		pl.save();
		// An empty history playlist is saved to check it appears among the names but not in the
		// counted list.
		new Playlist("history").save();
		Playlist loaded = new Playlist("Mix");
		loaded.load();
		Song middle = loaded.list.get(1);
		// The round trip keeps every field and gives each song its position as its order.
		assertEquals("Song 1|Album 1|PT1M1S|http://127.0.0.1/1.png|/music/1.wav|http://127.0.0.1/song/1|1",
				middle.song_name + "|" + middle.album + "|" + middle.duration + "|" + middle.image_url + "|"
						+ middle.videoID + "|" + middle.perma_link + "|" + middle.order);
		// change_order(0, 3) swaps the songs at positions 0 and 3, leaving the others in place.
		loaded.change_order(0, 3);
		ArrayList<String> names = new ArrayList<String>();
		for (Song song : loaded.list)
			names.add(song.song_name);
		assertEquals("[Song 3, Song 1, Song 2, Song 0, Song 4]", names.toString());
		ArrayList<HashMap<String, String>> all = Playlist.get_all_PlayLists();
		// Only "Mix" is counted; history is left out of get_all_PlayLists.
		assertEquals(1, all.size());
		assertEquals("5 tracks", all.get(0).get("PL_num_tracks"));
		assertTrue(Playlist.get_all_PlayLists_names().contains("history"));
		assertTrue(Playlist.del_PL("Mix"));
		assertFalse(Playlist.get_all_PlayLists_names().contains("Mix"));
		// Even with no playlists left to count, the call returns a list and not null.
		assertNotNull(Playlist.get_all_PlayLists());
	}
}
