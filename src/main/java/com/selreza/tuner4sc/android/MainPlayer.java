package com.selreza.tuner4sc.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class MainPlayer. Used for showing the main player fragment to the user
 * and handeling all player actions
 */
@SuppressLint("NewApi")
public class MainPlayer extends Fragment {
	/**
	 * The player buttons
	 */
	private ImageButton IB_main, IB_prev, IB_next, IB_shuffle, IB_repeat,
			IB_search, IB_setting, IB_info, IB_share, IB_main_add_PL, IB_equalizer;
	/**
	 * The main_play button
	 */
	ImageButton IB_main_play;
	/**
	 * The pb_loading.
	 */
	private ProgressDialog pb_loading;
	/**
	 * The current_ playlist
	 */
	public Playlist current_PL;
	/**
	 * The cr_pb - circular progress bar
	 */
	private Circular_ProgressBar cr_pb;
	/**
	 * The IV _image of the player
	 */
	ImageView iv_image;
	/**
	 * The timer task
	 */
	private TimerTask timerTask;
	/**
	 * The timer
	 */
	private Timer timer;
	/**
	 * The playing_song
	 */
	Song playing_song;
	/**
	 * The elapsed_time
	 */
	long elapsed_time;
	/**
	 * The song_name
	 */
	TextView song_name;
	/**
	 * The tuner
	 */
	Tuner tuner;
	/**
	 * The repeat
	 */
	public boolean repeat;
	/**
	 * The shuffle
	 */
	public boolean shuffle;
	/**
	 * The ready
	 */
	public boolean ready;
	/**
	 * The playing
	 */
	public boolean playing;
	/**
	 * The song_time_elapsed
	 */
	TextView song_time_elapsed;
	/**
	 * The song_time_remaining
	 */
	TextView song_time_remaining;
	/**
	 * The album_name
	 */
	TextView album_name;
	/**
	 * The drw_mgr
	 */
	DrawableManager drw_mgr;
	/**
	 * The rs
	 */
	private static RenderScript rs;
	/**
	 * The Constant BLUR_RADIUS
	 */
	private final float BLUR_RADIUS = 16f;
	/**
	 * The paints
	 */
	Paint p1, p2, p3;
	/**
	 * The current_song_order
	 */
	public int current_song_order;
	/**
	 * The first_load
	 */
	private boolean first_load = true;
	/**
	 * The stop_drawing
	 */
	public boolean stop_drawing = false;
	/**
	 * The not_loaded_image
	 */
	boolean not_loaded_image = false;
	/**
	 * Whether the user allowed usage statistics
	 */
	private boolean usage_allowed = false;
	/**
	 * The v_root
	 */
	View v_root;
	/**
	 * The load_from_explore
	 */
	public boolean load_from_explore = false, refresh = false;
	/**
	 * The prefs
	 */
	private SharedPreferences prefs;

	/**
	 * Instantiates a new main player with the given song.
	 *
	 * @param playing_song
	 *            the playing_song
	 */
	public MainPlayer(Song playing_song) {
		// The song kept here lasts only until onAttach, which overwrites playing_song with the
		// Tuner's own playing_song.
		this.playing_song = playing_song;
	}

	/**
	 * Instantiates a new main player.
	 */
	public MainPlayer() {

	}

	/**
	 * Checks if is tuner null.
	 *
	 * @return true, if is tuner null
	 */
	public boolean isTunerNull() {
		// tuner becomes null again once dispose runs from onDetach, so this tells the activity
		// whether the fragment is still connected to it.
		return this.tuner == null;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#setUserVisibleHint(boolean)
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The cover is redrawn only when the views exist, the image view already carries a tag and
		// that tag differs from the current song's image_url, so coming back to this page after a
		// song change refreshes the art without refetching it on every visit.
		if (isVisibleToUser && cr_pb != null && iv_image != null) {
			if (iv_image.getTag() != null && playing_song != null && playing_song.image_url != null)
				if (!iv_image.getTag().toString().equals(playing_song.image_url)) {
					setup_drawing();
				}
		}
		if (isVisibleToUser) {
			// The screen view goes to analytics only when the user allowed usage statistics; that
			// flag is read from preferences in onCreate.
			if (usage_allowed) {
				Tracker mTracker = ((MyApplication) getActivity().getApplication())
						.getTracker(MyApplication.TrackerName.APP_TRACKER);
				mTracker.setScreenName(getClass().getSimpleName());
				mTracker.send(new HitBuilders.AppViewBuilder().build());
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Receives updates from the player through the interface
	 *
	 * @param JSResult
	 *            the j s_ result
	 */
	public void get_updates(String JSResult) {
		// All dispatch of player messages happens in JS_Results; this is just the entry point the
		// activity calls.
		JS_Results(JSResult);
	}

	/**
	 * Gets the playing_ song
	 *
	 * @return the playing_ song
	 */
	public Song get_Playing_Song() {
		return this.playing_song;
	}

	/**
	 * Gets the playing_ pl
	 *
	 * @return the playing_ pl
	 */
	public Playlist get_Playing_PL() {
		return this.current_PL;
	}

	/**
	 * Load_uri from intent
	 */
	public void load_uri() {
		// Everything after the first "watch?v=" (or "embed/") becomes the video id, up to any
		// further occurrence of the marker or the first further parameter ('&', '?' or '#').
		String[] url = this.tuner.uri.toString().split("watch\\?v=");
		// Without a "watch?v=" marker the split leaves a single element, so the "embed/" form is
		// tried next; for "...watch?v=abc&t=5" the id becomes "abc".
		if (url.length <= 1) {
			url = this.tuner.uri.toString().split("embed/");
		}
		if (url.length > 1) {
			Song song = new Song(0);
			song.videoID = url[1].split("[&?#]")[0];
			// refresh marks the song as coming from outside a playlist, so play() skips the
			// history entry and the Author reply adds it instead.
			refresh = true;
			loadsong_from_intent(song);
		}
		// The URI is cleared in every case, so the onReady branch of JS_Results, which builds a
		// song from tuner.uri when none is set, does not parse it a second time.
		this.tuner.uri = null;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences are kept for later quality and Wi-Fi checks; the usage flag is assigned
		// only here, so a changed setting is seen only when the fragment is created again.
		prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		usage_allowed = prefs.getBoolean("Allowing_Usage", false);
		super.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// The host activity must be a Tuner or the cast throws; the activity's current song
		// replaces any song given to the constructor.
		this.tuner = (Tuner) activity;
		this.playing_song = this.tuner.playing_song;
		super.onAttach(activity);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v_root = inflater.inflate(R.layout.activity_main_player, null);
		IB_main_play = (ImageButton) v_root.findViewById(R.id.IB_main_play);
		song_name = (TextView) v_root.findViewById(R.id.song_name);
		album_name = (TextView) v_root.findViewById(R.id.album_name);
		song_time_elapsed = (TextView) v_root
				.findViewById(R.id.song_time_elapsed);
		song_time_remaining = (TextView) v_root
				.findViewById(R.id.song_time_remaining);
		IB_main_add_PL = (ImageButton) v_root.findViewById(R.id.IB_add_PL);
		IB_search = (ImageButton) v_root.findViewById(R.id.IB_search);
		IB_setting = (ImageButton) v_root.findViewById(R.id.IB_setting);
		IB_next = (ImageButton) v_root.findViewById(R.id.IB_next);
		IB_prev = (ImageButton) v_root.findViewById(R.id.IB_prev);
		IB_shuffle = (ImageButton) v_root.findViewById(R.id.IB_shuffle);
		IB_repeat = (ImageButton) v_root.findViewById(R.id.IB_repeat);
		IB_info = (ImageButton) v_root.findViewById(R.id.IB_info);
		IB_main = (ImageButton) v_root.findViewById(R.id.IB_main);
		IB_share = (ImageButton) v_root.findViewById(R.id.IB_share);
		cr_pb = (Circular_ProgressBar) v_root.findViewById(R.id.circular_pb);
		IB_equalizer = (ImageButton) v_root.findViewById(R.id.IB_equalizer);
		// Seeking is applied only when the user lifts the finger; see sb_listen.
		cr_pb.setOnSeekBarChangeListener(sb_listen);
		FacebookSdk.sdkInitialize(getActivity());
		// Both modes are reset to off every time the view is created.
		shuffle = false;
		repeat = false;
		// Created once, for every view. Blur_Bitmap_RS uses this context.
		if (rs == null)
			rs = RenderScript.create(getActivity());
		IB_setting.setOnClickListener(IB_Setting_click_listener);
		IB_search.setOnClickListener(IB_search_click_listener);
		IB_info.setOnClickListener(IB_info_click_listener);
		IB_share.setOnClickListener(new MainPlayer$5(this));
		IB_equalizer.setOnClickListener(IB_main_equalizer_listener);
		IB_main.setOnClickListener(IB_main_menu);
		// The dialog cannot be cancelled by the user; it is dismissed by JS_Results on "no
		// network", onReady, "FAKS" or an error reply.
		pb_loading = new ProgressDialog(getActivity(),
				R.style.MyCustomTheme_Progress);
		pb_loading.setCancelable(false);
		drw_mgr = DrawableManager.getInstance();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Polling runs only while an activity is attached and the song's duration parses
				// to more than zero milliseconds; Run_method then posts runable to the UI thread.
				if (getActivity() != null && song_time_elapsed != null
						&& get_total_time(SearchAdapter.change_time(playing_song.duration)) > 0)
					Run_method();
			}
		};
		// This listener is swapped for the pause listener by play() and swapped back by pause().
		IB_main_play.setOnClickListener(IB_main_play_click_listener);
		IB_next.setOnClickListener(IB_next_play_click_listener);
		IB_prev.setOnClickListener(IB_prev_play_click_listener);
		IB_shuffle.setOnClickListener(IB_shuffle_click_listener);
		IB_repeat.setOnClickListener(IB_repeat_click_listener);
		iv_image = (ImageView) v_root.findViewById(R.id.IV_image);
		// The launcher icon is a placeholder until the cover loads; it is copied to get a mutable
		// bitmap, and because the view is not laid out yet getHeight() returns 0, which is the
		// radius passed.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		bmp = bmp.copy(bmp.getConfig(), true);
		iv_image.setImageBitmap(DrawableManager.getRoundedCornerBitmap(bmp,
				iv_image.getHeight()));
		IB_main_add_PL.setOnClickListener(IB_main_add_PL_click_listener);
		// glob_listen removes itself on its first call, so it runs once after the first layout.
		v_root.getViewTreeObserver().addOnGlobalLayoutListener(glob_listen);
		return v_root;
	}

	// ##################### Progress bar Section
	/**
	 * Seek bar event listener
	 */
	SeekBar.OnSeekBarChangeListener sb_listen = new SeekBar.OnSeekBarChangeListener() {

		/*
		 * (non-Javadoc)
		 *
		 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch
		 * (android.widget.SeekBar)
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress runs from 0 to 100 and update_player treats it as a percentage of the
			// song's length.
			int progress = seekBar.getProgress();
			update_player(progress);
			if (cr_pb != null) {
				setup_drawing();
			}
			// Polling resumes with the task made when the drag started.
			if (playing) {
				// A cancelled Timer cannot be reused, so a new daemon timer is made; the task it
				// runs is the fresh one created in onStartTrackingTouch.
				timer = new Timer(true);
				timer.schedule(timerTask, 0, 800);
			}

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch
		 * (android.widget.SeekBar)
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the periodic time polling while the user drags, so a reply cannot move the bar
			// under the finger. The timer stays cancelled until the drag ends.
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			// A TimerTask can be scheduled only once, so a new one is prepared here for the timer
			// started when the drag ends.
			timerTask = new TimerTask() {
				@Override
				public void run() {
					Run_method();
				}
			};

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android
		 * .widget.SeekBar, int, boolean)
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// the new position is applied when tracking stops
		}
	};

	/**
	 * Update_player on SB move
	 *
	 * @param progress
	 *            the progress
	 */
	protected void update_player(int progress) {
		// The length is turned into milliseconds; for a duration shown as "3:20" that is 200000,
		// and progress 50 gives 100000, sent as seekTo(100000).
		float duration = get_Time_from_String(SearchAdapter
				.change_time(playing_song.duration));
		float newtime = duration * progress / 100;
		// Without a tuner, after dispose, the seek is dropped.
		if (tuner != null)
			tuner.send_request("javascript:player.seekTo(" + (int) newtime
					+ ')');
	}

	// ##################### CLick listeners Section
	/**
	 * On click listener for the hamburger button
	 */

	View.OnClickListener IB_Setting_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// These buttons only forward to the Tuner; dispose removes most of these listeners
			// from their buttons before tuner becomes null.
			tuner.settingsClickedListener();
		}

	};

	/**
	 * On click listener for the search button
	 */
	View.OnClickListener IB_search_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tuner.search_clicked_icon();
		}
	};

	/**
	 * On click listener for the info button
	 */
	View.OnClickListener IB_info_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tuner.info_click();
		}
	};

	/**
	 * On click listener for the share button
	 */
	View.OnClickListener IB_share_click_listener = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			// Below Honeycomb the click does nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				show_share_dialog();
		}
	};

	/** equalizer button click */

	View.OnClickListener IB_main_equalizer_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tuner.OnEqualizerClick();
		}
	};

	/** Main menu **/

	View.OnClickListener IB_main_menu = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			tuner.showmenuListener();
		}
	};

	/**
	 * Show the dialog to share a video
	 */
	@SuppressLint("NewApi")
	protected void show_share_dialog() {
		final Dialog SL_dialog;
		final ListView lv;
		SL_dialog = new Dialog(getActivity());
		SL_dialog.setContentView(R.layout.dialog_with_lv);
		SL_dialog.setTitle("Share track");
		SL_dialog.setCancelable(true);
		lv = (ListView) SL_dialog.findViewById(R.id.LV_dialog);
		// MainPlayer$20 handles each entry by its text.
		ArrayList<String> opts = new ArrayList<String>();
		// The entries are matched by their text in MainPlayer$20, so renaming one here means
		// changing it there too.
		opts.add("Facebook");
		opts.add("Facebook messenger");
		opts.add("Twitter");
		// Both optional entries share the same test, so the list has either four or six entries:
		// with a perma_link starting with "http" SMS and Copy URL appear before Cancel.
		if (playing_song.perma_link != null
				&& playing_song.perma_link.startsWith("http")) {
			opts.add("SMS");
		}
		if (playing_song.perma_link != null
				&& playing_song.perma_link.startsWith("http")) {
			opts.add("Copy URL");
		}
		opts.add("Cancel");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, opts);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new MainPlayer$20(this, SL_dialog));
		SL_dialog.show();
	}

	/**
	 * Screenshot the UI
	 *
	 * @return the bitmap for the taken screenshot
	 */
	protected Bitmap get_Screenshot() {
		View v1 = v_root.getRootView();
		Bitmap sc_shot;
		// Turning the cache off discards the previous cached bitmap, so enabling it again makes
		// getDrawingCache build one from the current screen; the bitmap returned belongs to the
		// view's cache.
		v1.setDrawingCacheEnabled(false);
		v1.setDrawingCacheEnabled(true);
		sc_shot = v1.getDrawingCache();
		return sc_shot;
	}

	/**
	 * Show the dialog for adding songs to playlists
	 */
	protected void show_PL_selection_dialog() {
		final Dialog add_PL_dialog;
		final ListView lv;
		add_PL_dialog = new Dialog(getActivity());
		add_PL_dialog.setContentView(R.layout.dialog_with_lv);
		add_PL_dialog.setTitle("Add track to playlist");
		add_PL_dialog.setCancelable(true);
		lv = (ListView) add_PL_dialog.findViewById(R.id.LV_dialog);
		// A failed or null lookup falls back to an empty list, so the dialog still offers New
		// Playlist and Cancel.
		ArrayList<String> PL_list = null;
		try {
			PL_list = Playlist.get_all_PlayLists_names();
		} catch (Exception e) {
			pst_exception(e);
		}
		if (PL_list == null)
			PL_list = new ArrayList<String>();
		// The history playlist is filled by play() and the Author reply, so it is hidden from
		// manual adding.
		if (PL_list.contains("history")) {
			PL_list.remove("history");
		}
		// For stored playlists ["rock", "history"] the list becomes ["New Playlist", "rock",
		// "Cancel"]: position 0 opens the name dialog, position 2 (count - 1) only closes, and
		// position 1 adds the song to "rock".
		PL_list.add(0, "New Playlist");
		PL_list.add("Cancel");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, PL_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int PL_selected = position;
				add_PL_dialog.dismiss();

				// first entry creates a playlist, last one cancels
				if (PL_selected == 0) {
					show_new_PL_dialog();
				} else if (PL_selected < parent.getCount() - 1) {
					Add_song_to_PlayList(parent.getItemAtPosition(PL_selected)
							.toString());
				}
			}
		});
		add_PL_dialog.show();

	}

	// ##################### Song details Section
	/**
	 * Gets the song_name
	 *
	 * @return the song_name
	 */
	public String get_Song_name() {
		// Returns null instead of failing when no song is set.
		return this.playing_song == null ? null : this.playing_song.song_name;
	}

	/**
	 * Sets the Song_ from outside source
	 *
	 * @param song
	 *            the new Song_
	 */
	public void set_Song_(Song song) {
		// Only the reference changes; views and the player are not touched, unlike setSong.
		this.playing_song = song;
	}

	/**
	 * JavaScript result communication section
	 *
	 * @param JSResult
	 *            the j s_ result
	 */
	public void JS_Results(String JSResult) {
		// After "no network" the next play() goes through the first-load path again; the method
		// does not return here, so the string still reaches action_on_JS_Result, where no prefix
		// matches.
		if (JSResult.equals("no network")) {
			if (pb_loading.isShowing())
				pb_loading.dismiss();
			ready = false;
			first_load = true;
		}
		// The player API is ready: apply the chosen playback quality
		if (JSResult.equals("ytplayer://onYouTubeIframeAPIReady")
				&& prefs.contains("video_quality")) {
			// The stored label is mapped to a player quality: "Low" to "small", "Medium" to
			// "medium", "High" to "highres"; any other stored value is passed unchanged.
			String quality = prefs
					.getString("video_quality", "default");
			if (quality.equals("Low"))
				quality = "small";
			if (quality.equals("Medium"))
				quality = "medium";
			if (quality.equals("High"))
				quality = "highres";
			tuner.send_request("javascript:player.setPlaybackQuality('"
					+ quality + "')");
		}

		// State 3 is buffering in the iframe player API, so the chosen quality is applied again
		// each time the player buffers.
		if (JSResult.equals("ytplayer://onStateChange?data=3") && prefs.contains("video_quality")) {
			String quality = prefs
					.getString("video_quality", "default");
			if (quality.equals("Low"))
				quality = "small";
			if (quality.equals("Medium"))
				quality = "medium";
			if (quality.equals("High"))
				quality = "highres";
			tuner.send_request("javascript:player.setPlaybackQuality('"
					+ quality + "')");
		}

		if (JSResult.equals("ytplayer://onReady?data=null")) {

			// When the player becomes ready with no song but a pending intent URI, the song is
			// built from the URI the same way load_uri does it.
			if (playing_song == null && tuner != null && tuner.uri != null) {
				playing_song = new Song(0);
				String[] url = tuner.uri.toString().split("watch\\?v=");
				if (url.length <= 1) {
					url = tuner.uri.toString().split("embed/");
				}
				if (url.length > 1) {
					playing_song.videoID = url[1].split("[&?#]")[0];
				}
				tuner.uri = null;
			}
			// Setting ready before play() makes play() take its playing branch instead of its
			// not-ready branch.
			ready = true;
			if (pb_loading != null)
				if (pb_loading.isShowing())
					pb_loading.dismiss();
			// The title reply comes back as "VideoURL <title>"; it is skipped while request_sent
			// is set, which the VideoURL branch sets after asking for the video id and each later
			// reply branch clears.
			if (tuner != null && !request_sent)
				tuner.send_request("javascript:alert('VideoURL '+player.getVideoData().title)");
			play();

		} else if (JSResult.equals("ytplayer://onStateChange?data=0")) {// Song
			// has
			// ended
			if (current_PL == null)
				song_finished();
			else
				next_song();
		} else if (JSResult.equals("FAKS")) {
			// pb_loading is checked since dispose sets it to null.
			if (pb_loading != null) {
				if (pb_loading.isShowing())
					pb_loading.dismiss();
			}
			set_song_views();
			setup_drawing();
			play();
		} else if (JSResult.startsWith("ytplayer://onError")) {
			// pb_loading may already be null after dispose; the resulting exception is caught so
			// the toast still shows.
			try {
				pb_loading.dismiss();
			} catch (Exception e) {
			}
			Toast.makeText(
					getActivity(),
					"Unable to play audio",
					Toast.LENGTH_LONG).show();
			// Error events are sent per playlist and per song, each only when the name is known.
			if (current_PL != null) {
				send_ga("Error", current_PL.name, "Playlist");
			}
			if (playing_song != null && playing_song.song_name != null) {
				send_ga("Error", playing_song.song_name, "Song");
			}
		} else {
			// Every reply not matched above goes here, including the prefixed data replies.
			action_on_JS_Result(JSResult);
		}
	}

	/**
	 * Reports an exception to analytics
	 *
	 * @param e
	 *            the exception
	 */
	private void pst_exception(Exception e) {
		// Needs an attached activity, since the tracker comes from its application.
		if (usage_allowed) {
			MyApplication application = (MyApplication) getActivity()
					.getApplication();
			Tracker mTracker = application
					.getTracker(MyApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(
					e.getMessage()).build());
		}
	}

	/** New playlist listener **/
	protected void show_new_PL_dialog() {
		final Dialog pl_dialog;
		final Button add_PL_button;
		final EditText PL_name;
		// The name dialog is fullscreen and can be closed with back, which adds nothing.
		pl_dialog = new Dialog(getActivity(),
				android.R.style.Theme_NoTitleBar_Fullscreen);
		pl_dialog.setContentView(R.layout.dialog_get_playlist_name);
		pl_dialog.setCancelable(true);
		add_PL_button = (Button) pl_dialog
				.findViewById(R.id.button_add_pl);
		PL_name = (EditText) pl_dialog.findViewById(R.id.et_pl_name);
		PL_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
		add_PL_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Playlist pl;
				if (PL_name.getText().toString() == null)
					return;
				// An empty name shows a toast and leaves the dialog open for another try.
				if (PL_name.getText().toString().equals("")) {
					Toast.makeText(
							getActivity(),
							"Playlist name is null",
							Toast.LENGTH_LONG).show();
					return;
				}
				// The new playlist is saved empty first so that Add_song_to_PlayList can load it
				// by name; a failed save is reported and the flow goes on.
				pl = new Playlist(PL_name.getText().toString());
				try {
					pl.save();
				} catch (IOException e) {
					pst_exception(e);
					e.printStackTrace();
				}
				pl_dialog.dismiss();
				// The song is added only when it has a name, image url and duration, so the
				// playlist can stay empty.
				Add_song_to_PlayList(PL_name.getText().toString());
			}
		});
		PL_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Enter or the Done action submits the same way as the button; the listener
				// returns false in every case, so the editor also does its default handling.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					Playlist pl;
					if (PL_name.getText().toString() == null)
						return false;
					if (PL_name.getText().toString().equals("")) {
						Toast.makeText(
								getActivity(),
								"Playlist name is null",
								Toast.LENGTH_LONG).show();
						return false;
					}
					pl = new Playlist(PL_name.getText().toString());
					try {
						pl.save();
					} catch (IOException e) {
						pst_exception(e);
						e.printStackTrace();
					}
					pl_dialog.dismiss();
					Add_song_to_PlayList(PL_name.getText().toString());
				}
				return false;
			}
		});
		pl_dialog.show();

	}

	// ##################### Playlist Section
	/**
	 * Adds_ current_song_to_PlayList
	 *
	 * @param PL_name
	 *            the pL_name
	 */
	final void Add_song_to_PlayList(String PL_name) {
		// A song without name, image url or duration is never stored, so incomplete intent songs
		// stay out of every playlist until their replies fill these fields.
		if (playing_song == null || playing_song.song_name == null
				|| playing_song.image_url == null
				|| playing_song.duration == null)
			return;
		Playlist pl_auto = new Playlist(PL_name);

		try {
			// A failed load is reported and the method goes on with the list as the playlist holds
			// it.
			pl_auto.load();
		} catch (IOException e) {
			pst_exception(e);
		}
		final ArrayList<String> songs = new ArrayList<String>();
		for (Song song : pl_auto.list) {
			songs.add(song.song_name);
		}
		String sep = System.getProperty("line.separator");
		// The lookup compares the name with line separators turned into spaces and carriage
		// returns removed, so "A\nB" is looked up as "A B".
		if (songs.contains(playing_song.song_name.replace(sep, " ").replace("\r", "")
				)) {
			// In history an existing entry moves to the front, making it most recent first; any
			// other playlist only shows a toast.
			if (PL_name.equals("history")) {
				for (int i = 0; i < pl_auto.list.size(); i++) {
					if (pl_auto.list.get(i).song_name
							.equals(playing_song.song_name)) {
						if (i != 0) {
							pl_auto.list.remove(i);
							pl_auto.list.add(0, playing_song);
						}
						break;
					}
				}
			} else
				Toast.makeText(
						getActivity(),
						"Song already in Playlist",
						Toast.LENGTH_LONG).show();
		} else {
			// A new song always goes to the front.
			playing_song.order = 0;
			pl_auto.list.add(0, playing_song);
		}
		// Orders are renumbered to match list positions: [X 0, Y 1] plus a new Z gives Z 0, X 1, Y
		// 2.
		for (int i = 0; i < pl_auto.list.size(); i++) {
			pl_auto.list.get(i).order = i;
		}
		try {
			pl_auto.save();
		} catch (IOException e) {
			pst_exception(e);
			e.printStackTrace();
		}
	}

	/**
	 * After song has finished
	 */
	public void song_finished() {
		// Polling stops, pause() acts only if playing, and ready false makes the next play() run
		// its not-ready path.
		if (timer != null)
			timer.cancel();
		pause();
		ready = false;
	}

	// #####################Playback and Updater Section

	/**
	 * Gets the total_ time in milliseconds from a string in the format
	 * hh:mm:ss or mm:ss
	 * 
	 * @param dur
	 *            the duration as a string
	 * @return the total_time as a long type
	 */
	final long get_total_time(String dur) {
		// "1:02:03" gives 3600000 + 120000 + 3000 = 3723000 and "4:05" gives 245000; a string
		// without ':' has no times[length - 2], the exception is caught and 0 is returned.
		long dur_long = 0;
		String[] times = dur.split(":");
		if (times == null || times.length == 0)
			return 0;
		try {
			long total = 0;
			if (times.length > 2)
				total += Long.parseLong(times[0]) * 60 * 60 * 1000;
			total += Long.parseLong(times[times.length - 2]) * 60 * 1000;
			total += Long.parseLong(times[times.length - 1]) * 1000;
			dur_long = total;
		} catch (Exception e) {

		}
		return dur_long;
	}

	/**
	 * Called by the tuner to redraw the progress from the elapsed time
	 */
	public void update_floating_angle() {
		// The angle is elapsed over total times 360, so 50000 of 200000 ms gives 90 degrees.
		float total = get_total_time(SearchAdapter
				.change_time(playing_song.duration));
		float elpd = elapsed_time;
		float angle = elpd / total * 360;
		draw_progress(angle);

	}

	/**
	 * Update main circular progress bar
	 *
	 * @param angle
	 *            the angle of the circular progress bar
	 */
	final void draw_progress(final float angle) {
		if (playing_song == null || playing_song.duration == null)
			return;
		// The percentage comes from the same ratio: 30000 of 120000 ms sets 25; a total of 0 is
		// replaced by 100 before dividing.
		float total = get_Time_from_String(SearchAdapter
				.change_time(playing_song.duration));
		if (total == 0) {
			total = 100;
		}
		cr_pb.setProgress((int) (100 * ((float) elapsed_time / total)));
		if (total == 0) {
			cr_pb.setProgress(0);
		}
		if (tuner != null) {
			// The activity gets the angle for its own drawing.
			tuner.angle_Changed(angle);
		}
		if (stop_drawing)
			return;
	}

	/**
	 * Load_song_for intent bulk receive intent (soundCloud + Youtube)
	 *
	 * @param song
	 *            the sc
	 */
	public void loadsong_from_intent(Song song) {
		// The current song is stopped and the playlist detached, and the loading dialog stays up
		// until the player reports ready, "FAKS" or an error.
		refresh = true;
		playing_song = song;
		song_finished();
		current_PL = null;
		pb_loading.show();
	}

	final void setup_drawing() {
		// Drawing is blocked only when the Wi-Fi-only preference is on, the song's videoID
		// contains "http" and the tuner reports no Wi-Fi; otherwise each call starts a new
		// Async_setup_drawing.
		if (prefs != null && prefs.contains("wifi_only") && prefs
				.getBoolean("wifi_only", false) && playing_song != null && playing_song.videoID != null && playing_song.videoID.contains("http") && !tuner.get_wifi_state()) {
			Toast.makeText(getActivity(), "Wi-Fi only mode selected, please connect to Wi-Fi", Toast.LENGTH_SHORT).show();
		} else {
			new Async_setup_drawing(this).execute();
		}
	}

	/**
	 * Gets the time as longs to the default formated string
	 *
	 * @param dur_m
	 *            the dur_m
	 * @return the time as short string format
	 */
	final String get_Time(long dur_m) {
		// For 3723000 ms: secs 3723, mins 62, hrs 1; after the modulo steps mins 2 and secs 3,
		// each passed through SearchAdapter.check_length, and the hour part and its ':' appear
		// only when hrs is not zero.
		long duration = dur_m, secs = duration / 1000, mins = secs / 60, hrs = mins / 60;
		String hrs_str = "";
		if (hrs != 0)
			hrs_str += SearchAdapter.check_length(String.valueOf(hrs));
		if (mins >= 60)
			mins = mins % 60;
		if (secs >= 60)
			secs = secs % 60;
		String mins_str = SearchAdapter.check_length(String.valueOf(mins)), secs_str = SearchAdapter
				.check_length(String.valueOf(secs));
		String sep = "";
		if (!hrs_str.equals(""))
			sep = ":";
		return hrs_str + sep + mins_str + ":" + secs_str;
	}

	/**
	 * Gets the time in milliseconds from a string in the format
	 * hh:mm:ss or mm:ss
	 * 
	 * @param dur
	 *            the duration as a string
	 * @return the time as a float type
	 */
	final float get_Time_from_String(String dur) {
		float time = 0;
		// A "PT" duration without ':' is converted first so the split below can read it.
		if (!dur.contains(":") && dur.contains("PT")) {
			dur = SearchAdapter.change_time(dur);
		}
		String[] times = dur.split(":");
		try {
			float total = 0;
			// "1:02:03" gives 3723000 and "4:05" gives 245000; any parse failure leaves 0.
			if (times.length == 3) {
				total += Integer.parseInt(times[0]) * 60 * 60 * 1000;
				total += Integer.parseInt(times[1]) * 60 * 1000;
				total += Integer.parseInt(times[2]) * 1000;
			} else if (times.length == 2) {
				total += Integer.parseInt(times[0]) * 60 * 1000;
				total += Integer.parseInt(times[1]) * 1000;
			} else {
				total += Integer.parseInt(times[1]) * 1000;
			}
			time = total;
		} catch (Exception e) {
		}
		return time;
	}

	/**
	 * Get_ time for youtube type service
	 * 
	 * @param dur
	 *            the duration
	 * @return the time
	 */
	final String get_Time_YT_format(final String dur) {
		// "PT1H" is what comes back when parsing fails; "01:02:03" gives "PT1H2M3S" and "04:05"
		// gives "PT4M5S", since parseInt drops leading zeros.
		String ret = "PT1H";
		String[] times = dur.split(":");
		try {
			if (times.length == 3) {
				ret = "PT" + Integer.parseInt(times[0]) + "H"
						+ Integer.parseInt(times[1]) + "M"
						+ Integer.parseInt(times[2]) + "S";
			} else {
				ret = "PT" + Integer.parseInt(times[0]) + "M"
						+ Integer.parseInt(times[1]) + "S";
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Set_song_views - Updates the UI of the activity
	 */
	public void set_song_views() {
		if (iv_image == null || playing_song == null
				|| playing_song.image_url == null) {

		} else {
			// The tag records which url the view shows; setUserVisibleHint compares it with the
			// song to decide on a redraw.
			iv_image.setTag(playing_song.image_url);
			// get updates from drawable manager on how to load the image
			try {
				// When the direct fetch returns false the threaded fetch is started and the
				// calling thread sleeps 800 ms to give it time.
				if (!drw_mgr.fetchDrawable_no_Thread(playing_song.image_url,
						iv_image)) {
					drw_mgr.fetchDrawableOnThread(playing_song.image_url,
							iv_image);
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// On any failure the launcher icon is shown with corner radius 4.
				Bitmap bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				bmp = bmp.copy(bmp.getConfig(), true);
				iv_image.setImageBitmap(DrawableManager.getRoundedCornerBitmap(
						bmp, 4));
			}
		}
		if (song_name == null || playing_song == null || album_name == null
				|| song_time_elapsed == null || song_time_remaining == null)
			return;
		if (playing_song.song_name != null) {
			// The analytics event is sent only when the name differs from the one shown, so
			// showing the same song again sends nothing.
			if (!song_name.getText().toString().equals(playing_song.song_name)) {
				if (playing_song.videoID != null)
					send_ga("MainPlayer", playing_song.song_name,
						playing_song.videoID);
			}
		}
		if (playing_song.song_name != null)
			song_name.setText(playing_song.song_name);
		if (playing_song.album != null)
			album_name.setText(playing_song.album);
		// Elapsed starts at "00:00" and remaining shows the full duration until the timer updates
		// them.
		song_time_elapsed.setText("00:00");
		if (playing_song.duration != null) {
			song_time_remaining
					.setText(SearchAdapter.change_time(playing_song.duration));

		}

	}

	/**
	 * Shows loading, pauses, updates the views, then sends the bare video id to the tuner; if the
	 * tuner or video id is missing it returns with no request sent and the dialog left showing.
	 */
	public void setSong(Song song) {
		if (song == null)
			return;
		try {
			if (pb_loading != null) {
				pb_loading.show();
			}
		} catch (Exception e) {
		}
		pause();
		playing_song = song;
		set_song_views();
		if (tuner == null)
			return;
		if (playing_song == null)
			return;
		if (playing_song.videoID == null)
			return;
		tuner.send_request(playing_song.videoID);

	}

	public Song getSong() {
		return playing_song;
	}

	/**
	 * Play
	 */
	public void play() {
		// A second call while playing does nothing.
		if (playing)
			return;
		if (playing_song != null && !ready) {// Not ready to play
			// For a song from explore the player is told to play and polling starts only if no
			// timer exists; playing and ready stay unchanged.
			if (load_from_explore) {// list was loaded from explore
				if (tuner != null)
					tuner.send_request("javascript:player.playVideo();");
				setup_drawing();
				if (timer == null) {
					timer = new Timer(true);
					timer.schedule(timerTask, 0, 800);
				}
				IB_main_play.setImageResource(R.drawable.pause);
				return;
			}
			// The first call after a load only shows the song and waits for onReady to set ready;
			// a later call treats the player as ready and reports the state.
			if (first_load) {
				set_song_views();
				first_load = false;
			} else {
				set_song_views();
				ready = true;
				if (tuner != null)
					tuner.play_state_changed(playing);
			}
		}
		if (ready) {
			// Songs from explore or refresh are not logged here; the Author reply logs them
			// instead.
			if (!load_from_explore && !refresh) {
				Add_song_to_PlayList("history");
			}
			playing = true;

			if (song_name != null)
				song_name.setSelected(true);
			if (timerTask == null)
				timerTask = new TimerTask() {
					@Override
					public void run() {
						Run_method();
					}
				};
			// A daemon timer, so it never keeps the process alive. It polls every 800 ms. One that
			// already polls, such as the one an explore start made, is stopped first.
			if (timer != null)
				timer.cancel();
			timer = new Timer(true);
			try {
				// Scheduling a TimerTask that was already scheduled throws IllegalStateException,
				// for example the task of an explore start; a new task is then made and scheduled.
				timer.schedule(timerTask, 0, 800);
			} catch (IllegalStateException e) {
				timerTask = new TimerTask() {
					@Override
					public void run() {
						Run_method();
					}
				};
				timer.schedule(timerTask, 0, 800);
			}
			if (tuner != null)
				tuner.send_request("javascript:player.playVideo();");
			try {
				// The calling thread sleeps 500 ms after the play request before the art is
				// redrawn.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setup_drawing();
			if (IB_main_play != null) {
				IB_main_play.setImageResource(R.drawable.pause);
				// The button now pauses; pause() sets the play listener back.
				IB_main_play.setOnClickListener(IB_main_pause_click_listener);
			}
			if (tuner != null)
				tuner.play_state_changed(playing);
		}
	}

	/**
	 * Pause
	 */
	public void pause() {
		// A call while not playing does nothing.
		if (!playing)
			return;
		playing = false;
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		// The cancelled timer's task is replaced by a new MainPlayer$17, so the next schedule does
		// not get a task that was already scheduled.
		timerTask = new MainPlayer$17(this);
		if (tuner != null) {
			tuner.send_request("javascript:player.pauseVideo();");
			if (IB_main_play != null)
				IB_main_play.setImageResource(R.drawable.play);
			tuner.play_state_changed(playing);
		}
		if (IB_main_play != null && IB_main_play_click_listener != null) {
			IB_main_play.setOnClickListener(IB_main_play_click_listener);
		}
	}

	/**
	 * Set after the video id is requested and cleared by each data reply except CurrentTime; while
	 * set, onReady does not ask for the title again.
	 */
	boolean request_sent = false;

	/**
	 * Take action depending on the result of the JavaScript method
	 *
	 * @param JS_Result
	 *            the j s_ result
	 */
	public void action_on_JS_Result(String JS_Result) {
		if (JS_Result != null && JS_Result.startsWith("CurrentTime ")) {// CurrentTime
			String time;
			// "CurrentTime 12.7" stores 12; an unparsable value stores 0.
			time = JS_Result.replace("CurrentTime ", "");
			try {
				elapsed_time = (int) Float.parseFloat(time);
			} catch (Exception e) {
				elapsed_time = 0;
			}
		} else if (JS_Result != null && JS_Result.startsWith("VideoURL ")) {
			request_sent = false;
			String title = JS_Result.replace("VideoURL ", "");
			// An empty title is ignored.
			if(title.equals("")) return ;
			int pos = get_index_from_url(title);
			// A different title while a playlist plays, not from explore or refresh, means the
			// player moved on: a known name switches playing_song to that entry, an unknown one
			// triggers a video id request.
			if (!title.equals(playing_song.song_name)) {
				if (current_PL != null) {
					if (!load_from_explore && !refresh) {
						if(pos == -1) {
							if(tuner != null)
								tuner.send_request("javascript:alert('VideoID '+player.getVideoData().video_id)");
							request_sent = true;
						} else {
							playing_song = current_PL.list.get(pos);
							set_song_views();
							// playing is cleared so play() does not return early, and the timer is
							// stopped so play() starts polling afresh.
							playing = false;
							if (timer != null) {
								timer.cancel();
								timer.purge();
								timerTask = new MainPlayer$18(this);
							}
							play();
							if (tuner != null) {
								Object[] objects = drw_mgr
										.fetchBitmapOnThread(playing_song.image_url);
								// objects[0] is the url fetched and objects[1] the bitmap; the
								// blur happens only when the url is still the song's, and it runs
								// on a copy, in place, with the scaled fallback when RenderScript
								// classes are missing.
								if (((String) objects[0])
										.equals(playing_song.image_url)) {
									Bitmap bmp = ((Bitmap) objects[1]);
									bmp = bmp.copy(bmp.getConfig(), true);
									try {
										Blur_Bitmap_RS(bmp, BLUR_RADIUS);
									} catch (NoClassDefFoundError error) {
										bmp = Load_blur_image(bmp);
									}
									tuner.songClickedListener(bmp,
											playing_song.image_url);
								}
							}
						}
					}
				}
			}
		} else if (JS_Result != null && JS_Result.startsWith("Songs ")) {
			request_sent = false;
			// Pausing first clears playing, so the following play() runs in full.
			pause();
			play();
		} else if (JS_Result != null && JS_Result.startsWith("Duration ")) {// Duration
			request_sent = false;
			String time, current, total;
			time = JS_Result.replace("Duration ", "");

			current = get_Time(elapsed_time);
			int ms;
			try {
				// The reply is seconds as a float: "Duration 245.5" gives 245500 ms, and an
				// unparsable value gives 3600.
				ms = (int) (Float.parseFloat(time) * 1000);
			} catch (Exception e) {
				ms = 3600;
			}
			total = get_Time(ms);
			song_time_elapsed.setText(current);
			// Remaining is total minus elapsed; the total is also stored on the song as "PT4M5S"
			// for the 245500 example.
			song_time_remaining.setText(get_Time(ms - elapsed_time));
			playing_song.duration = get_Time_YT_format(total);
		} else if (JS_Result != null && JS_Result.startsWith("SongName ")) {
			request_sent = false;
			String song = JS_Result.replace("SongName ", "");
			// Only the stored name changes here; the views are updated on the next Author reply or
			// set_song_views call.
			playing_song.song_name = song;
		} else if (JS_Result != null && JS_Result.startsWith("VideoID ")) {
			request_sent = false;
			String video_id = JS_Result.replace("VideoID ", "");
			// A different id during playlist play, not from explore or refresh, switches to the
			// entry with that id, or to the first entry if none matches.
			if (playing_song != null && playing_song.videoID != null
					&& !playing_song.videoID.equals(video_id)
					&& current_PL != null && !load_from_explore && !refresh) {
				int pos = get_index_from_vid(video_id);
				if (pos == -1)
					pos = 0;
				try {
					// An empty playlist makes get(0) throw; the method then returns with the song
					// unchanged.
					playing_song = current_PL.list.get(pos);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					return;
				}
				set_song_views();
				playing = false;
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timerTask = new MainPlayer$19(this);
				}
				pause();
				if (tuner != null) {
					Object[] objects = drw_mgr
							.fetchBitmapOnThread(playing_song.image_url);
					if (((String) objects[0])
							.equals(playing_song.image_url)) {
						Bitmap bmp = ((Bitmap) objects[1]);
						bmp = bmp.copy(bmp.getConfig(), true);
						try {
							Blur_Bitmap_RS(bmp, BLUR_RADIUS);
						} catch (NoClassDefFoundError error) {
							bmp = Load_blur_image(bmp);
						}
						tuner.songClickedListener(bmp,
								playing_song.image_url);
					}
				}
			} else if (playing_song.videoID == null || !playing_song.videoID.equals(video_id)) {
				playing_song.videoID = video_id;
				playing_song.image_url = "http://img.youtube.com/vi/" + video_id + "/hqdefault.jpg";
				set_song_views();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				setup_drawing();
			}
		} else if (JS_Result != null && JS_Result.startsWith("Author ")) {
			request_sent = false;
			// A refreshed song without art gets the thumbnail built from its video id, then the
			// views are redrawn after a 500 ms sleep.
			if(playing_song.image_url == null && refresh ) {
				playing_song.image_url = "http://img.youtube.com/vi/" + playing_song.videoID + "/hqdefault.jpg";
				set_song_views();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				setup_drawing();
			}
			String author = JS_Result.replace("Author ", "");
			// The author is shown as the album, and the name text is refreshed with it.
			if (playing_song.album != author) {
				playing_song.album = author;
				album_name.setText(playing_song.album);
				song_name.setText(playing_song.song_name);
			}
			// Explore and refresh songs are logged to history here because play() skips them.
			if(load_from_explore || refresh) {
				Add_song_to_PlayList("history");
			}
		}
	}

	/**
	 * The runnable to update the UI
	 */
	private Runnable runable = new MainPlayer$29(this);

	/**
	 * Run_method for updater
	 */
	final void Run_method() {
		// TimerTasks run on the timer's thread, so the UI work is posted to the view's thread.
		if (song_time_elapsed != null)
			song_time_elapsed.post(runable);
	}

	/**
	 * Gets the index_ from url
	 *
	 * @param name
	 *            the name
	 * @return the index_ from url
	 */
	public int get_index_from_url(String name) {
		// Returns the first index whose song name equals the given one, or -1 without a playlist,
		// for explore or refresh, or with no match; in [A, B, B] the name B gives 1.
		int found = -1, index = -1;
		if (current_PL == null)
			return index;
		if (load_from_explore || refresh)
			return index;
		for (Song song : current_PL.list) {
			found++;
			if (song.song_name.equals(name)) {
				index = found;
				break;
			}
		}
		return index;
	}

	/**
	 * Gets the index_ from vid
	 *
	 * @param video_id
	 *            the video id
	 * @return the index_ from vid
	 */
	public int get_index_from_vid(String video_id) {
		// Same search as get_index_from_url but by video id.
		int found = -1, index = -1;
		if (current_PL == null)
			return index;
		if (load_from_explore || refresh)
			return index;
		for (Song song : current_PL.list) {
			found++;
			if (song.videoID.equals(video_id)) {
				index = found;
				break;
			}
		}
		return index;
	}

	/**
	 * Load_blur_image
	 *
	 * @param bmp
	 *            the bmp
	 * @return the bitmap
	 */
	final Bitmap Load_blur_image(Bitmap bmp) {
		Bitmap result = null;
		Bitmap small = null;
		// The fallback blur shrinks to a quarter and scales back up with filtering: 400x300
		// becomes 100x75 and then 400x300 again; a null bitmap gives null.
		if (bmp != null) {
			small = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4,
					bmp.getHeight() / 4, false);
		}
		if (small != null)
			result = Bitmap.createScaledBitmap(small, bmp.getWidth(),
					bmp.getHeight(), true);
		return result;
	}

	/**
	 * On click listener for the pause button
	 */

	View.OnClickListener IB_main_pause_click_listener = new MainPlayer$9(this);

	/**
	 * Click listener to play the track
	 */
	View.OnClickListener IB_main_play_click_listener = new MainPlayer$8(this);

	/**
	 * Next song
	 */
	public void next_song() {
		// Without a playlist nothing happens; otherwise loading is shown until the player's next
		// reply dismisses it.
		if (current_PL == null)
			return;
		if (tuner != null)
			tuner.send_request("javascript:player.nextVideo();");
		if (pb_loading != null)
			pb_loading.show();
	}

	/**
	 * Prev song
	 */
	public void prev_song() {
		// Mirrors next_song for the previous video.
		if (current_PL == null)
			return;
		if (tuner != null)
			tuner.send_request("javascript:player.previousVideo();");
		if (pb_loading != null)
			pb_loading.show();
	}

	/**
	 * Play next on click listener
	 */
	View.OnClickListener IB_next_play_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			next_song();
		}
	};

	/**
	 * Listener for prev song
	 */
	View.OnClickListener IB_prev_play_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			prev_song();
		}
	};

	/**
	 * On click listener - changes icon colour
	 */

	View.OnClickListener IB_shuffle_click_listener = new MainPlayer$12(this);

	/**
	 * Repeat song - changes icon colour
	 */
	View.OnClickListener IB_repeat_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The loop request is sent for the new state, then the flag flips and the icon shows
			// it: blue when on, white when off.
			if (!repeat)
				tuner.send_request("javascript:player.setLoop(true);");
			else
				tuner.send_request("javascript:player.setLoop(false);");
			repeat = !repeat;
			if (repeat)
				IB_repeat.setImageResource(R.drawable.repeat_blue);
			else
				IB_repeat.setImageResource(R.drawable.repeat_white);
		}
	};

	/**
	 * On click listener - show an add_PL dialog
	 */
	View.OnClickListener IB_main_add_PL_click_listener = new MainPlayer$14(this);

	/**
	 * Global layout listener - update the UI after an orientation change
	 */
	ViewTreeObserver.OnGlobalLayoutListener glob_listen = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// The listener removes itself first, so the redraw runs only once after the first
			// layout.
			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					v_root.getViewTreeObserver().removeOnGlobalLayoutListener(
							this);
				else
					v_root.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				// Any exception here is swallowed, so a failed redraw or blur leaves the UI as it
				// is.
				// The angle in degrees, as the timer's refresh computes it
				draw_progress(playing_song == null || playing_song.duration == null ? 0 : elapsed_time * 360f
						/ get_total_time(SearchAdapter.change_time(playing_song.duration)));
				// DrawableManager's cached bitmap is blurred in place; without RenderScript
				// classes it is replaced by the scaled version.
				try {
					Blur_Bitmap_RS(DrawableManager.drawingCache, BLUR_RADIUS);
				} catch (NoClassDefFoundError e) {
					if (DrawableManager.drawingCache != null)
						DrawableManager.drawingCache = Load_blur_image(DrawableManager.drawingCache);
				}
				not_loaded_image = false;
				// The activity is told to refresh its background with no new bitmap or url.
				if (tuner != null)
					tuner.songClickedListener(null, null);
				// A refresh load shows the loading dialog again on the new layout until the player
				// replies.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
						&& refresh)
					if (pb_loading != null)
						pb_loading.show();
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Blur an image
	 *
	 * @param bmp
	 *            the bmp
	 * @param BLUR_RADIUS2
	 *            the blur radius
	 */
	final void Blur_Bitmap_RS(Bitmap bmp, float BLUR_RADIUS2) {
		// The blur runs in place: bmp feeds the input allocation, the intrinsic writes into
		// output, and output is copied back into bmp; rs must already exist from onCreateView, and
		// the intrinsic accepts radii above 0 up to 25, so 16 fits.
		final Allocation input = Allocation.createFromBitmap(rs, bmp);
		final Allocation output = Allocation.createTyped(rs, input.getType());
		ScriptIntrinsicBlur script;
		script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		script.setRadius(BLUR_RADIUS2);
		script.setInput(input);
		script.forEach(output);
		output.copyTo(bmp);
		// Allocations and the script are destroyed after each call to release their memory.
		input.destroy();
		output.destroy();
		script.destroy();

	}

	/**
	 * Recreate
	 *
	 * @param tuner
	 *            the tuner
	 */
	public void recreate(Tuner tuner) {
		// Reconnects to the activity; a new task is made, but it is scheduled only when no timer
		// exists.
		this.tuner = tuner;
		if (runable == null)
			runable = new MainPlayer$29(this);
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// The task skips UI work while the fragment is detached.
				if (!isDetached()) {
					Run_method();
				}
			}
		};
		if (timer == null) {
			timer = new Timer(true);
			timer.schedule(timerTask, 0, 800);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		// dispose runs before the fragment detaches, so no timer callback reaches a detached
		// fragment's views.
		dispose();
		super.onDetach();
	}

	/**
	 * Dispose - set all views and listeners to null
	 */
	public void dispose() {
		// With tuner null, every call guarded by tuner != null becomes a no-op.
		tuner = null;
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (timerTask != null)
			timerTask = null;
		pb_loading = null;
		cr_pb = null;
		sb_listen = null;
		runable = null;
		if (IB_main_play != null) {
			IB_main_play.setOnClickListener(null);
		}
		if (IB_main_add_PL != null) {
			IB_main_add_PL.setOnClickListener(null);
		}
		if (IB_search != null) {
			IB_search.setOnClickListener(null);
		}
		if (IB_prev != null) {
			IB_prev.setOnClickListener(null);
		}
		if (IB_next != null) {
			IB_next.setOnClickListener(null);
		}
		if (IB_shuffle != null) {
			IB_shuffle.setOnClickListener(null);
		}
		if (IB_repeat != null) {
			IB_repeat.setOnClickListener(null);
		}
		if (IB_setting != null) {
			IB_setting.setOnClickListener(null);
		}
		if (IB_info != null) {
			IB_info.setOnClickListener(null);
		}
		IB_Setting_click_listener = null;
		IB_search_click_listener = null;
		IB_info_click_listener = null;
		IB_share_click_listener = null;
		IB_main_play_click_listener = null;
		IB_next_play_click_listener = null;
		IB_prev_play_click_listener = null;
		IB_shuffle_click_listener = null;
		IB_repeat_click_listener = null;
		IB_main_add_PL_click_listener = null;
		glob_listen = null;
	}

	/**
	 * Sends an analytics event
	 *
	 * @param cat
	 *            the cat
	 * @param act
	 *            the act
	 * @param lbl
	 *            the lbl
	 */
	final void send_ga(String cat, String act, String lbl) {
		// Needs an attached activity; nothing is sent unless usage is allowed.
		if (usage_allowed) {
			MyApplication application = (MyApplication) getActivity()
					.getApplication();
			Tracker mTracker = application
					.getTracker(MyApplication.TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder().setCategory(cat)
					.setAction(act).setLabel(lbl).build());
		}
	}

	public interface update_Activity
	{
	  /**
	   * Sends one request string to the player, such as a "javascript:" call or a bare video id.
	   */
	  public void send_request(String request);
	  
	  public void image_changed(Bitmap bitmap);
	  
	  public void angle_Changed(float angle);
	  
	  public void play_state_changed(Boolean playing);
	}

	/**
	 * Fetches and rounds the cover on a background thread, then shows it and starts the background
	 * task; it holds the player directly and reads its fields without locking.
	 */
	static class Async_setup_drawing
	  extends AsyncTask<Void, Void, Bitmap>
	{
	  final MainPlayer player;
	  
	  Async_setup_drawing(MainPlayer player)
	  {
	    this.player = player;
	  }
	  
	  protected Bitmap doInBackground(Void... params)
	  {
	    Bitmap rounded = null;
	    // When the song, image view, tuner or url is missing, null is returned and onPostExecute
	    // only marks the image as not loaded.
	    if ((player.playing_song != null) && (player.iv_image != null) && (player.tuner != null) && (player.playing_song.image_url != null)) {
	      try
	      {
	        // Urls starting with "http" are fetched over the network; others are read through the
	        // content resolver, with 6000 passed along.
	        if (player.playing_song.image_url.startsWith("http"))
	        {
	          Bitmap fetched = player.drw_mgr.fetchBitmap_no_Thread(player.playing_song.image_url, player.iv_image);
	          
	          rounded = DrawableManager.getRoundedCornerBitmap(fetched.copy(fetched.getConfig(), true), 4);
	        }
	        else
	        {
	          Bitmap local = player.drw_mgr.fetch_local_Drawable(this.player.getActivity().getContentResolver(), player.playing_song.image_url, 6000);
	          
	          rounded = DrawableManager.getRoundedCornerBitmap(local.copy(local.getConfig(), true), 4);
	        }
	      }
	      catch (Exception e)
	      {
	        // Fall back to the default image
	        Bitmap fallback = DrawableManager.default_btmp;
	        // Any failure, including a null bitmap, falls back to DrawableManager.default_btmp.
	        rounded = DrawableManager.getRoundedCornerBitmap(fallback.copy(fallback.getConfig(), true), 4);
	      }
	    }
	    return rounded;
	  }
	  
	  protected void onPostExecute(Bitmap bitmap)
	  {
	    if (bitmap == null)
	    {
	      player.not_loaded_image = true;
	    }
	    else
	    {
	      player.iv_image.setImageBitmap(bitmap);
	      // The tag is set to the url of this result, which setUserVisibleHint later compares with
	      // the song.
	      player.iv_image.setTag(player.playing_song.image_url);
	      player.not_loaded_image = false;
	      if (player.tuner != null) {
	        // The activity gets its own copy, so later changes to the shown bitmap do not reach
	        // it.
	        player.tuner.image_changed(bitmap.copy(bitmap.getConfig(), true));
	      }
	      if (player.tuner != null)
	      {
	        // The background task is started only after a successful draw, and only while a tuner
	        // is attached.
	        new Async_setup_drawing_pager_background(this.player).execute();
	      }
	      // p1 and p3 are white strokes of 3 and 8 pixels, and p2 is a white fill with alpha 68 of
	      // 255.
	      player.p1 = new Paint();
	      player.p1.setStyle(Paint.Style.STROKE);
	      player.p1.setColor(Color.WHITE);
	      player.p1.setStrokeWidth(3.0F);
	      player.p1.setAntiAlias(true);
	      
	      player.p2 = new Paint();
	      player.p2.setStyle(Paint.Style.FILL);
	      player.p2.setColor(Color.argb(68, 255, 255, 255));
	      player.p2.setAntiAlias(true);
	      
	      player.p3 = new Paint();
	      player.p3.setStyle(Paint.Style.STROKE);
	      player.p3.setColor(Color.WHITE);
	      player.p3.setStrokeWidth(8.0F);
	      player.p3.setAntiAlias(true);
	      
	      super.onPostExecute(bitmap);
	    }
	  }
	}

	static class Async_setup_drawing_pager_background
	  extends AsyncTask<Void, Void, Object[]>
	{
	  final MainPlayer player;
	  
	  Async_setup_drawing_pager_background(MainPlayer player)
	  {
	    this.player = player;
	  }
	  
	  /**
	   * Returns the url with its bitmap, or null when there is no url, or when a local url meets a
	   * missing tuner or resolver.
	   */
	  protected Object[] doInBackground(Void... params)
	  {
	    Object[] result = null;
	    if ((player.playing_song == null) || (player.playing_song.image_url == null)) {
	      return result;
	    }
	    if (player.playing_song.image_url.startsWith("http"))
	    {
	      result = player.drw_mgr.fetchBitmapOnThread(player.playing_song.image_url);
	    }
	    else
	    {
	      if (player.tuner == null) {
	        return result;
	      }
	      if (player.tuner.getContentResolver() != null) {
	        result = player.drw_mgr.fetch_local_BitmapOnThread(player.tuner.getContentResolver(), player.playing_song.image_url);
	      }
	    }
	    return result;
	  }
	  
	  // result[0] is the image url, result[1] the fetched bitmap
	  protected void onPostExecute(Object[] result)
	  {
	    if (result == null) {
	      return;
	    }
	    String fetchedUrl = (String)result[0];
	    String currentUrl = player.playing_song == null ? null : player.playing_song.image_url;
	    // The result is dropped when the song changed while it was being fetched.
	    if (fetchedUrl.equals(currentUrl))
	    {
	      Bitmap fetched = (Bitmap)result[1];
	      Bitmap background;
	      // A missing bitmap is replaced by the bg_default resource, or by null when the tuner is
	      // gone.
	      if ((fetched == null) || (fetched.getConfig() == null))
	      {
	        if (player.tuner == null) {
	          background = null;
	        } else {
	          background = BitmapFactory.decodeResource(player.tuner.getResources(), R.drawable.bg_default);
	        }
	      }
	      else
	      {
	        background = fetched.copy(fetched.getConfig(), true);
	      }
	      try
	      {
	        // The background is blurred in place; without RenderScript classes it is replaced by
	        // the scaled version.
	        this.player.Blur_Bitmap_RS(background, player.BLUR_RADIUS);
	      }
	      catch (NoClassDefFoundError e)
	      {
	        // RenderScript is not available
	        background = this.player.Load_blur_image(background);
	      }
	      // Delivered only while a tuner, a background and the song's url all exist.
	      if ((player.tuner != null) && (background != null) && (player.playing_song != null) && (player.playing_song.image_url != null))
	      {
	        player.tuner.songClickedListener(background, player.playing_song.image_url);
	      }
	    }
	    super.onPostExecute(result);
	  }
	}
}
