/*
 * This launcher activity connects the main player and mini player fragments to the playback
 * service. onCreate starts and binds the service and hands it a Messenger wrapped around handler.
 * Requests go out through send_request to mService.load_url. Answers come back as strings: handler
 * turns them into playing_song, current_PlayList and current_PL_order, or passes them to the main
 * player. Mini player presses and player state changes cross between the two fragments through
 * this activity. The settings, equalizer, library, search and info dialogs open here, and each
 * dialog's fragment field is set back to null when it closes.
 */
package com.selreza.tuner4sc.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.PlayStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher activity: holds the main player and the mini player, binds the playback service
 * and passes requests and answers between them.
 */
public class Tuner extends FragmentActivity implements MainPlayer.update_Activity,
		SettingsFragment.onSettingsClose, EqualizerFragment.onEqualizerClose,
		FloatingPlayerFragment.Floating_Player_pressed {

	/**
	 * The tracks API, unless the "api_base" setting points elsewhere
	 */
	static final String API_BASE = "https://api.soundcloud.com";
	/**
	 * The link the activity was opened with, until MainPlayer.load_uri takes it
	 */
	public Uri uri;
	/**
	 * The song treated as playing; set by play_song, set_favorites_PL and each "Song " message
	 * from the service.
	 */
	public Song playing_song;
	public Playlist current_PlayList;
	/**
	 * Position within current_PlayList, taken from "PlayList " messages and reset to 0 when the
	 * order can't be parsed.
	 */
	public int current_PL_order = 0;
	/**
	 * Set only in onServiceConnected and cleared on disconnect or "SelfDestruct"; the equalizer
	 * getters below use it without a null check, so they rely on the service being bound.
	 */
	public Floating_service_2 mService;
	/**
	 * Read from PlayStore in onCreate, then overwritten by the result of each purchase call.
	 */
	public boolean sleep_mode_purchased = false, no_ads_purchased = false;
	public String price_sleep = "", price_no_ads = "";
	/**
	 * Image loader shared with the players; onCreate sets its wifi-only flag and current wifi
	 * state, and "WiFi " messages update that state later.
	 */
	public DrawableManager drw_mgr;
	/**
	 * Created on a first launch, or found again by the tag given in onCreate after the activity is
	 * recreated, so the tags must stay the same in both branches.
	 */
	MainPlayer main_player;
	FloatingPlayerFragment floating_player;
	SettingsFragment settings_fragment;
	/**
	 * Non-null only while the equalizer dialog is open; onEqualizerClosed sets it back to null.
	 */
	EqualizerFragment equalizer_fragment;
	PlayListFragment playlist_fragment;
	SharedPreferences prefs;
	/**
	 * True from a completed bind until onDestroy, so unbindService runs at most once.
	 */
	boolean mBound = false;

	/**
	 * Receives the service's answers, one String per message
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message the service sends must carry a String in obj; any other type would
			// throw ClassCastException here.
			String result = (String) msg.obj;
			// Format is "PlayList <name>,<order>"; "PlayList Road,2" gives name Road and order 2.
			if (result.startsWith("PlayList ")) {
				String[] data = result.replace("PlayList ", "").split(",");
				// The playlist file is read again only when the name changes, so repeated messages
				// for the same list keep the songs already loaded.
				if (current_PlayList == null || !current_PlayList.name.equals(data[0])) {
					current_PlayList = new Playlist(data[0]);
					try {
						// If loading fails, the trace is printed and the new, unloaded Playlist
						// object is kept.
						current_PlayList.load();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					// A message with no order, such as "PlayList Road", makes data[1] throw, and
					// that is caught below the same way as a bad number.
					current_PL_order = Integer.parseInt(data[1]);
				} catch (Exception e) {
					current_PL_order = 0;
				}
			} else if (result.startsWith("Song ")) {
				// "Song <album>,<duration>,<image>,<name>,<videoID>"; a name may hold commas
				String[] data = result.replace("Song ", "").split(",", -1);
				// With fewer than five fields the message is ignored and the current song stays.
				if (data.length >= 5) {
					Song song = new Song(0);
					song.album = data[0];
					song.duration = data[1];
					// The literal text "null" means the song has no image.
					song.image_url = data[2].equals("null") ? null : data[2];
					// For example, "Song Calm,PT3M,null,Hello, World,abc" splits into six parts:
					// parts 3 and 4 are joined back into "Hello, World" and the last part "abc"
					// becomes the videoID.
					song.song_name = TextUtils.join(",", Arrays.copyOfRange(data, 3, data.length - 1));
					song.videoID = data[data.length - 1];
					playing_song = song;
					// A song sent on its own ends any playlist, the same as play_song does.
					current_PlayList = null;
				}
			} else if (result.equals("Play_Pause")) {
				// Toggles the main player, just as the mini player's play button does.
				onFloating_Play_pressed();
			} else if (result.startsWith("WiFi ")) {
				// Boolean.valueOf gives true only for "true" in any letter case; anything else
				// counts as no wifi.
				drw_mgr.set_wifi_state(Boolean.valueOf(result.replace("WiFi ", "")));
			} else if (result.equals("SelfDestruct")) {
				// Cleared before finish so that the null checks in send_request and the timer
				// calls skip the service from now on.
				mService = null;
				finish();
			} else if (main_player != null) {
				// Every other answer goes to the main player, if it exists yet.
				main_player.get_updates(result);
			}
		}
	};

	/**
	 * Because the service comes through a LocalBinder, it runs in this process and is reached as a
	 * direct object reference.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((Floating_service_2.LocalBinder) service).getService();
			mBound = true;
			// A link that opened the activity is loaded only here, once mService has been set.
			if (uri != null)
				main_player.load_uri();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Both fields are cleared so that unbind and the null checks stop reaching a service
			// that has gone.
			mBound = false;
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuner);
		// The same "settings" file that the equalizer tests read their band and bass boost values
		// from.
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The singleton's handler belongs to this thread; the fallbacks copy these bitmaps.
		drw_mgr = DrawableManager.getInstance(
				BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher),
				BitmapFactory.decodeResource(getResources(), R.drawable.s_ic_launcher));
		drw_mgr.set_check_wifi(prefs.getBoolean("wifi_only", false));
		drw_mgr.set_wifi_state(get_wifi_state());
		// The data of the starting intent: the link the app was opened with, or null on a normal
		// launch.
		uri = getIntent().getData();
		sleep_mode_purchased = PlayStore.is_purchased(PlayStore.SKU_SLEEP_MODE);
		no_ads_purchased = PlayStore.is_purchased(PlayStore.SKU_NO_ADS);
		price_sleep = PlayStore.get_price(PlayStore.SKU_SLEEP_MODE);
		price_no_ads = PlayStore.get_price(PlayStore.SKU_NO_ADS);
		FragmentManager fm = getSupportFragmentManager();
		// A saved state means the fragment manager has already restored both fragments, so adding
		// them again would duplicate them; recreate points the restored main player at this new
		// activity.
		if (savedInstanceState == null) {
			main_player = new MainPlayer();
			floating_player = new FloatingPlayerFragment();
			fm.beginTransaction().add(R.id.main_player, main_player, "main_player")
					.add(R.id.floating_player, floating_player, "floating_player").commit();
		} else {
			main_player = (MainPlayer) fm.findFragmentByTag("main_player");
			floating_player = (FloatingPlayerFragment) fm.findFragmentByTag("floating_player");
			main_player.recreate(this);
		}
		Intent intent = new Intent(this, Floating_service_2.class);
		intent.putExtra("MESSENGER", new Messenger(handler));
		// Starting the service before binding keeps it running after onDestroy unbinds, since a
		// started service lasts until it is stopped.
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Unbinding a connection that isn't bound throws IllegalArgumentException, hence the flag.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		super.onDestroy();
	}

	@Override
	public void send_request(String request) {
		// Requests made before the bind completes, or after "SelfDestruct", are dropped.
		if (mService != null)
			mService.load_url(request);
	}

	@Override
	public void image_changed(Bitmap bitmap) {
		floating_player.change_image(bitmap);
	}

	@Override
	public void angle_Changed(float angle) {
		floating_player.change_angle(angle);
	}

	@Override
	public void play_state_changed(Boolean playing) {
		floating_player.change_state(playing);
	}

	/**
	 * A blurred cover becomes the background
	 */
	public void songClickedListener(Bitmap bitmap, String title) {
		// A null bitmap leaves the current window background in place.
		if (bitmap != null)
			getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	}

	public boolean get_wifi_state() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null on a device without wifi, which counts as not connected.
		return ni != null && ni.isConnected();
	}

	public void OptionSelected(String option) {
		// Option names must match exactly; unknown names do nothing, and a "Timer " option is
		// ignored while no service is bound.
		if (option.equals("Settings"))
			settingsClickedListener();
		else if (option.equals("Search"))
			search_clicked_icon();
		else if (option.equals("Info"))
			info_click();
		else if (option.equals("Equalizer"))
			OnEqualizerClick();
		else if (option.equals("Options"))
			showmenuListener();
		else if (option.startsWith("Timer ") && mService != null)
			// "Timer Off" or "Timer <minutes>"
			mService.set_countdown(option.replace("Timer ", ""));
	}

	public void settingsClickedListener() {
		// A new fragment is made on every open, so no state carries over from one showing to the
		// next.
		settings_fragment = new SettingsFragment();
		settings_fragment.show(getSupportFragmentManager(), "settings");
	}

	@Override
	public void onSettingsClosed() {
		if (settings_fragment != null)
			settings_fragment.dismiss();
		settings_fragment = null;
	}

	public void OnEqualizerClick() {
		equalizer_fragment = new EqualizerFragment();
		equalizer_fragment.show(getSupportFragmentManager(), "equalizer");
	}

	@Override
	public void onEqualizerClosed() {
		if (equalizer_fragment != null)
			equalizer_fragment.dismiss();
		equalizer_fragment = null;
	}

	public void info_click() {
		// Stays empty when the package lookup fails, so the dialog then reads "Version " with
		// nothing after it.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.app_info) + "\n\nVersion " + version)
				.setPositiveButton("OK", null).show();
	}

	/**
	 * The menu: Playlists, History, Local music each open the library in that mode
	 */
	public void showmenuListener() {
		final Dialog menu_dialog = new Dialog(this);
		menu_dialog.setContentView(R.layout.dialog_with_lv);
		menu_dialog.setTitle("Menu");
		ListView lv = (ListView) menu_dialog.findViewById(R.id.LV_dialog);
		ArrayList<String> opts = new ArrayList<String>();
		opts.add("Playlists");
		opts.add("History");
		opts.add("Local music");
		opts.add("Cancel");
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, opts));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				menu_dialog.dismiss();
				// Row 3 is Cancel, which only closes the menu.
				if (position > 2)
					return;
				playlist_fragment = new PlayListFragment();
				// Row 0 (Playlists) leaves both flags false; row 1 turns on history mode and row 2
				// turns on local mode.
				playlist_fragment.history_mode = position == 1;
				playlist_fragment.local_mode = position == 2;
				playlist_fragment.show(getSupportFragmentManager(), "library");
			}
		});
		menu_dialog.show();
	}

	public void PlayListClosed() {
		if (playlist_fragment != null)
			playlist_fragment.dismiss();
		playlist_fragment = null;
	}

	/**
	 * Plays a single song, outside any playlist
	 */
	public void play_song(Song song) {
		// The playlist is cleared in the activity, the main player and the service, so next and
		// previous don't carry on through an old list.
		current_PlayList = null;
		playing_song = song;
		main_player.current_PL = null;
		if (mService != null) {
			mService.current_playlist = null;
			mService.current_song = song;
		}
		main_player.setSong(song);
		// Closes the library dialog if one is open; with none open it only clears the field.
		PlayListClosed();
	}

	/**
	 * Plays the playlist from its first track
	 */
	public void set_favorites_PL(Playlist pl) {
		// pl must hold at least one song, because pl.list.get(0) throws IndexOutOfBoundsException
		// on an empty list.
		current_PlayList = pl;
		current_PL_order = 0;
		playing_song = pl.list.get(0);
		main_player.current_PL = pl;
		main_player.current_song_order = 0;
		main_player.setSong(playing_song);
		// Tells the service using the same "PlayList <name>,<order>" format that handler parses on
		// the way back.
		send_request("PlayList " + pl.name + ",0");
		PlayListClosed();
	}

	public String get_timer_dur() {
		// "Off" is the same word the "Timer Off" option sends, so callers can treat an unbound
		// service as a timer that isn't running.
		if (mService == null)
			return "Off";
		return mService.get_timer_duration();
	}

	public void purchase_sleep_mode() {
		// The flag takes whatever purchase returns, so a failed purchase sets it back to false.
		sleep_mode_purchased = PlayStore.purchase(this, PlayStore.SKU_SLEEP_MODE);
	}

	public void purchase_no_ads() {
		no_ads_purchased = PlayStore.purchase(this, PlayStore.SKU_NO_ADS);
	}

	// ##################### Equalizer Section
	public ArrayList<String> get_presets() {
		ArrayList<String> presets = new ArrayList<String>();
		// Returns an empty list when no service is bound or it has no preset names, so the spinner
		// never gets null.
		if (mService != null && mService.get_Preset_names() != null)
			presets.addAll(mService.get_Preset_names());
		return presets;
	}

	public boolean get_equalizer_state() {
		return mService.get_equalizer_state();
	}

	public void update_equalizer() {
		mService.update_eq();
	}

	public int get_min_level() {
		return mService.min_level;
	}

	public int get_max_level() {
		return mService.max_level;
	}

	public void set_preset(int preset) {
		mService.use_preset(preset);
	}

	public int get_num_sliders() {
		return mService.get_num_sliders();
	}

	public int[] get_freqs() {
		return mService.freqs;
	}

	// ##################### Mini player Section
	@Override
	public void onFloating_Play_pressed() {
		// The toggle follows main_player.playing, not the mini player's own icon.
		if (main_player.playing)
			main_player.pause();
		else
			main_player.play();
	}

	@Override
	public void onFloating_Next_pressed() {
		main_player.next_song();
	}

	@Override
	public void onFloating_Back_pressed() {
		main_player.prev_song();
	}

	// ##################### Search Section
	/**
	 * Asks for words, lists the matching tracks; a result plays
	 */
	public void search_clicked_icon() {
		final Dialog search_dialog = new Dialog(this);
		search_dialog.setContentView(R.layout.dialog_search);
		search_dialog.setTitle("Search");
		final EditText et_search = (EditText) search_dialog.findViewById(R.id.et_search);
		final ListView lv = (ListView) search_dialog.findViewById(R.id.lv_search);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				search_dialog.dismiss();
				play_song((Song) parent.getItemAtPosition(position));
			}
		});
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Surrounding spaces are removed, so a query of only spaces gets the warning
				// instead of a request.
				String words = et_search.getText().toString().trim();
				if (words.equals(""))
					Toast.makeText(Tuner.this, "Please type what to search for", Toast.LENGTH_SHORT).show();
				else
					new Async_search(lv).execute(words);
				// Returning true consumes the editor action so the keyboard action does nothing
				// more.
				return true;
			}
		});
		search_dialog.show();
	}

	/**
	 * Queries the tracks API; gives null when the request fails
	 */
	class Async_search extends AsyncTask<String, Void, ArrayList<Song>> {
		final ListView lv;

		Async_search(ListView lv) {
			this.lv = lv;
		}

		@Override
		protected ArrayList<Song> doInBackground(String... words) {
			try {
				// The base address comes from the "api_base" setting, or API_BASE if it is unset;
				// the words are URL-encoded as UTF-8, so "rainy day" becomes "rainy+day".
				URL url = new URL(prefs.getString("api_base", API_BASE) + "/tracks?q="
						+ URLEncoder.encode(words[0], "UTF-8"));
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Lines are joined without line breaks, which doesn't change the JSON.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
					body.append(line);
				reader.close();
				// The body must be a JSON array of track objects; anything else throws and the
				// search returns null.
				JSONArray tracks = new JSONArray(body.toString());
				ArrayList<Song> songs = new ArrayList<Song>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// Each song's order is its index in the results.
					Song song = new Song(i);
					song.song_name = track.optString("title");
					// A track with no "user" object throws, which fails the whole search rather
					// than skipping that track.
					song.album = track.getJSONObject("user").optString("username");
					song.perma_link = track.optString("permalink_url");
					song.videoID = track.optString("stream_url");
					if (!track.isNull("artwork_url"))
						song.image_url = track.getString("artwork_url").replace("large", "t500x500");
					// The duration in milliseconds becomes whole seconds, with the remainder
					// dropped.
					long secs = track.optLong("duration") / 1000;
					// Hours appear only from one hour up and minutes always appear: 203000 ms
					// gives "PT3M23S", 3723 s gives "PT1H2M3S", and 45 s gives "PT0M45S".
					song.duration = "PT" + (secs >= 3600 ? secs / 3600 + "H" : "") + secs / 60 % 60 + "M" + secs % 60 + "S";
					songs.add(song);
				}
				return songs;
			} catch (Exception e) {
				e.printStackTrace();
				// Any network, encoding or JSON failure comes back as null, which onPostExecute
				// reports.
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Song> songs) {
			// null means the request failed, while an empty list means it worked and found
			// nothing; in both cases the previous results stay listed.
			if (songs == null)
				Toast.makeText(Tuner.this, "Unable to search, please try again", Toast.LENGTH_SHORT).show();
			else if (songs.isEmpty())
				Toast.makeText(Tuner.this, "No tracks found", Toast.LENGTH_SHORT).show();
			else
				lv.setAdapter(new SearchAdapter(Tuner.this, R.layout.lv_search_entry_item, songs));
		}
	}
}
