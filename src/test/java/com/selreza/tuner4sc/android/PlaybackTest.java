/*
 * Robolectric tests that play tracks through the running Tuner activity and its Floating_service_2
 * service, both reached through host, acting as a user would: clicks on window views, broadcasts,
 * the notification's inflated buttons and the headset key. Playback and screen updates come from
 * timers and the main looper, so each step is followed by host.idle or host.idle_until rather than
 * an immediate assertion. wait_playing requires the service and the player screen to agree, and
 * drawable reads which resource a button's image came from, which is how the play, repeat and
 * shuffle states are checked.
 */
package com.selreza.tuner4sc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * Playing tracks: times and progress, the controls, the mini player, the notification, the
 * headset button, playlists and links
 */
public class PlaybackTest extends AppTest {

	View screen() {
		return host.tuner.getWindow().getDecorView();
	}

	/**
	 * Gives up after 3 s; checking only the service would pass before the player screen has taken
	 * the new state.
	 */
	void wait_playing(boolean playing) throws Exception {
		assertTrue(host.idle_until(() -> host.service.isPlaying() == playing && host.tuner.main_player.playing == playing, 3000));
	}

	/**
	 * The shadow of the button's drawable records the resource id it was created from, so tests
	 * compare it with R.drawable values.
	 */
	static int drawable(View button) {
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void a_local_track_plays_with_moving_times_and_progress_the_mini_player_and_history() throws Exception {
		play_local(0);
		wait_playing(true);
		assertEquals("Evening Walk.wav", text(screen(), R.id.song_name));
		assertEquals("Calm Album", text(screen(), R.id.album_name));
		assertTrue(host.idle_until(() -> text(screen(), R.id.song_time_elapsed).equals("00:01"), 3000));
		String remaining = text(screen(), R.id.song_time_remaining);
		// Evening Walk.wav lasts 3 s (Host.AUDIO), so with 00:01 elapsed the remainder reads
		// 00:02, or 00:01 if the next tick has come; both bars are past 30 by then.
		assertTrue(remaining, remaining.equals("00:01") || remaining.equals("00:02"));
		assertTrue(((Circular_ProgressBar) screen().findViewById(R.id.circular_pb)).getProgress() > 30);
		assertTrue(host.tuner.floating_player.cb_pb.getProgress() > 30);
		assertEquals(R.drawable.pause_selector, drawable(screen().findViewById(R.id.ib_floating_play)));
		// The played track is the first entry of the saved "history" playlist.
		Playlist history = new Playlist("history");
		history.load();
		assertEquals("Evening Walk.wav", history.list.get(0).song_name);
	}

	@Test
	public void pause_and_play_from_the_player_mini_player_notification_and_headset_and_close() throws Exception {
		// unbound, the notification's play waits for a prepared song
		host.service.onUnbind(null);
		host.tuner.sendBroadcast(new Intent("com.selreza.tuner4sc.android.PLAY_PAUSE"));
		host.idle(100);
		assertFalse(host.service.isPlaying());
		// Binds again as the activity does, handing the service a Messenger over the activity's
		// handler under the "MESSENGER" extra.
		Intent bind = new Intent();
		bind.putExtra("MESSENGER", new Messenger(host.tuner.handler));
		host.service.onRebind(bind);
		play_local(0);
		wait_playing(true);
		screen().findViewById(R.id.IB_main_play).performClick();
		wait_playing(false);
		assertEquals(R.drawable.play, drawable(screen().findViewById(R.id.IB_main_play)));
		screen().findViewById(R.id.ib_floating_play).performClick();
		wait_playing(true);
		// Inflates the foreground notification's RemoteViews into a view of the activity so its
		// buttons can be clicked and send their intents.
		View notification = shadowOf(host.service).getLastForegroundNotification().contentView.apply(host.tuner, null);
		notification.findViewById(R.id.nfrp_play).performClick();
		wait_playing(false);
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
		button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		host.tuner.sendBroadcast(button);
		wait_playing(true);
		// the notification's close stops the service, which closes the player
		notification.findViewById(R.id.nfrp_close).performClick();
		// Robolectric records service starts without running them, so earlier starts are skipped
		// until the one with the "stop" extra, which is then handed to onStartCommand by hand.
		Intent stop;
		while (!(stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).hasExtra("stop"))
			;
		host.service.onStartCommand(stop, 0, 0);
		host.idle(100);
		assertTrue(host.tuner.isFinishing());
		assertNull(host.tuner.mService);
	}

	@Test
	public void seek_with_the_circular_bar_then_repeat_and_shuffle_reach_the_service() throws Exception {
		play_local(0);
		wait_playing(true);
		View bar = screen().findViewById(R.id.circular_pb);
		// Centre of the bar; the check below only asks that the player's elapsed time reach 1500
		// ms of the 3000 ms track within 1.5 s of the touch.
		float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(host.idle_until(() -> host.tuner.main_player.elapsed_time >= 1500, 1500));
		View repeat = screen().findViewById(R.id.IB_repeat), shuffle = screen().findViewById(R.id.IB_shuffle);
		// Each click toggles the service flag and the button image; the second round below turns
		// both off again.
		repeat.performClick();
		shuffle.performClick();
		assertTrue(host.service.looping);
		assertTrue(host.service.shuffle);
		assertEquals(R.drawable.repeat_blue, drawable(repeat));
		assertEquals(R.drawable.shuff_blue, drawable(shuffle));
		repeat.performClick();
		shuffle.performClick();
		assertFalse(host.service.looping);
		assertFalse(host.service.shuffle);
		assertEquals(R.drawable.shuff_white, drawable(shuffle));
	}

	@Test
	public void in_a_playlist_next_previous_and_the_end_of_a_track_move_on() throws Exception {
		save_local_playlist("Road");
		Playlist road = new Playlist("Road");
		road.load();
		// Handing the playlist to the player starts its first track, Evening Walk.wav.
		host.tuner.set_favorites_PL(road);
		wait_playing(true);
		screen().findViewById(R.id.IB_next).performClick();
		assertTrue(host.idle_until(() -> text(screen(), R.id.song_name).equals("Highway.wav") && host.service.isPlaying(), 3000));
		assertEquals(1, host.tuner.current_PL_order);
		screen().findViewById(R.id.IB_prev).performClick();
		assertTrue(host.idle_until(() -> text(screen(), R.id.song_name).equals("Evening Walk.wav") && host.service.isPlaying(), 3000));
		// No click here: Evening Walk.wav ends after 3 s and the service moves on to position 1 by
		// itself.
		assertTrue(host.idle_until(() -> text(screen(), R.id.song_name).equals("Highway.wav"), 5000));
		assertEquals(1, host.service.current_PL_position);
		// the service moves on in another playlist: the player follows that playlist
		Playlist drive = new Playlist("Road");
		drive.load();
		drive.name = "Drive";
		// Road holds Evening Walk, Highway, Morning Light; rotating by -1 gives Highway, Morning
		// Light, Evening Walk, and the orders are renumbered 0 to 2 so the saved order matches the
		// list.
		Collections.rotate(drive.list, -1);
		for (int i = 0; i < 3; i++)
			drive.list.get(i).order = i;
		drive.save();
		// Position 0 of Drive is Highway, so next lands on Morning Light, Drive's position 1.
		host.tuner.send_request("PlayList Drive,0");
		screen().findViewById(R.id.IB_next).performClick();
		assertTrue(host.idle_until(() -> text(screen(), R.id.song_name).equals("Morning Light.wav") && host.service.ready, 3000));
		assertEquals("Drive", host.tuner.main_player.current_PL.name);
		// a playlist given without a position, looping: back goes to its last track
		host.service.looping = true;
		host.tuner.send_request("PlayList Drive");
		// send_request acts before returning, so the position is checked without idling: with no
		// position given and looping on, previous wraps to the last index, 2.
		host.tuner.send_request("javascript:player.previousVideo();");
		assertEquals(2, host.service.current_PL_position);
	}

	@Test
	public void after_a_playback_error_the_track_is_loaded_again_on_a_fresh_player() throws Exception {
		play_local(0);
		wait_playing(true);
		// The service's player is private and replaced on error, so it is read by reflection
		// before and after the error.
		MediaPlayer failed = ReflectionHelpers.getField(host.service, "player");
		shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		MediaPlayer fresh = ReflectionHelpers.getField(host.service, "player");
		assertEquals(shadowOf(failed).getDataSource(), shadowOf(fresh).getDataSource());
		// Right after the error the service is not ready; the fresh player becomes PREPARED, or
		// already STARTED, within 3 s.
		assertFalse(host.service.ready);
		assertTrue(host.idle_until(() -> host.service.ready, 3000));
		ShadowMediaPlayer.State state = shadowOf(fresh).getState();
		assertTrue(state.toString(), state == ShadowMediaPlayer.State.PREPARED || state == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void a_link_in_the_intent_gives_the_player_its_id() throws Exception {
		host.close();
		host = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=abc123&t=42s"),
				RuntimeEnvironment.getApplication(), Tuner.class));
		// The v parameter of the watch link becomes the song's videoID, and the activity's uri is
		// null afterwards.
		assertEquals("abc123", host.tuner.main_player.playing_song.videoID);
		assertNull(host.tuner.uri);
	}
}
