/*
 * Runs audio playback as a bound foreground service, taking command strings through load_url and
 * answering a bound client through its Messenger via Send_js_result. load_url loads playlists,
 * sets loop and shuffle, gives remote or local sources to a MediaPlayer prepared asynchronously,
 * and applies play, pause, seek and skip commands once the ready flag is set. The same toggle and
 * skip methods are also reached from notification buttons through broadcasts, from audio focus
 * changes and from the sleep timer; while no client is bound, the toggle drives the player
 * directly. Equalizer and bass boost effects are attached to the player's audio session, using
 * band levels, a strength and an on/off switch kept in the "settings" preferences. Stopping from
 * the notification, or destroying the service, runs dispose, which unregisters receivers, gives up
 * audio focus and releases the player.
 */
package com.selreza.tuner4sc.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selreza.tuner4sc.android.MyApplication.TrackerName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Floating_service_2 extends Service {

	/**
	 * Returned from onBind so that an in-process client can reach this instance through
	 * getService; dispose sets it to null.
	 */
	private IBinder mBinder = new LocalBinder();
	private static final int MAX_SLIDERS = 7;
	public Song current_song;
	public Playlist current_playlist;
	public String song_name;
	NotificationManager mNotificationManager;
	/**
	 * playing mirrors the player state, was_playing remembers a pause forced by a transient focus
	 * loss, and countdownActive lets the sleep timer act.
	 */
	boolean playing = false, was_playing = false, countdownActive = false;
	private static final int NOTIFICATION_CODE = 30128;
	View root;
	SharedPreferences prefs;
	WindowManager.LayoutParams paramsF, paramsFull;
	private Timer timer;
	/**
	 * Either "Off" or a count of minutes as text, exactly as it was passed to set_countdown.
	 */
	private String timer_duration = "Off";
	private boolean usage_allowed = false;
	/**
	 * Time in ms of the last play/pause toggle; a permanent focus loss arriving within 2000 ms of
	 * it is ignored.
	 */
	long play_press_time = 0;
	private String Playlist_name = "";
	/**
	 * Index into current_playlist.list of the entry being played; -1 means no entry has been
	 * chosen.
	 */
	public int current_PL_position = -1;
	public boolean looping = false, shuffle = false;
	AudioManager am;
	ComponentName mRemoteControlResponder;
	private OrientationEventListener listen;
	private int am_result;
	/**
	 * Set in onCreate and cleared in dispose, so it is non-null only while the service is alive.
	 */
	public static Floating_service_2 instance;
	private Equalizer eq = null;
	private BassBoost bb = null;
	/**
	 * Audio session of the current player; it is read again whenever the effects are rebuilt,
	 * because a new MediaPlayer has a new session.
	 */
	private int Audio_session_id = 0;
	/**
	 * Goes false only if setting up the effects throws during onCreate.
	 */
	private boolean support_Equalizer = true;
	private ArrayList<String> preset_names;
	/**
	 * The defaults are replaced by the equalizer's band count and level range once setup_Equalizer
	 * succeeds.
	 */
	public int min_level = 0, max_level = 100, num_sliders = 0;

	public String get_timer_duration() {
		return timer_duration;
	}

	/**
	 * True only between onPrepared and the next stop/reset or retry; every transport command in
	 * load_url is ignored while it is false.
	 */
	boolean ready = false;

	/**
	 * "Off" cancels any pending timer. Any other value is parsed as minutes, so "30" schedules
	 * mainTask after 30*60*1000 = 1,800,000 ms; text that does not parse leaves minutes at 0, and
	 * the task is then scheduled with no delay.
	 */
	public void set_countdown(String countdown) {
		timer_duration = countdown;
		if (countdown.equals("Off")) {
			countdownActive = false;
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		} else {
			int minutes = 0;
			try {
				minutes = Integer.parseInt(countdown);
			} catch (Exception e) {

			}
			countdownActive = true;
			// A countdown set earlier is replaced, not left running.
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new mainTask(), minutes * 60 * 1000);
		}
	}

	/**
	 * Fires once on the timer thread and toggles playback only if it is still playing, so the
	 * countdown can only pause.
	 */
	class mainTask extends TimerTask {
		public void run() {
			if (playing && countdownActive) {
				onFloating_Play_pressed();
			}
		}
	}

	public class LocalBinder extends Binder {
		Floating_service_2 getService() {
			return Floating_service_2.this;
		}
	}

	/**
	 * Posts the foreground notification built in onCreate, takes the client's Messenger from the
	 * "MESSENGER" extra when present, and then at once reports the current playlist or song to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		startForeground(NOTIFICATION_CODE, notification);
		if (intent != null) {
			Bundle receivedBundle = intent.getExtras();
			if (receivedBundle != null) {
				if (receivedBundle.containsKey("MESSENGER")) {
					messageHandler = (Messenger) receivedBundle.get("MESSENGER");
				}
			}
		}
		mBound = true;
		update_Activity();
		return mBinder;
	}

	public void set_purchase(boolean sku_available) {
	}

	@Override
	public void onRebind(Intent intent) {
		if (intent != null) {
			Bundle receivedBundle = intent.getExtras();
			if (receivedBundle != null) {
				if (receivedBundle.containsKey("MESSENGER")) {
					messageHandler = (Messenger) receivedBundle.get("MESSENGER");
				}
			}
		}
		mBound = true;
		update_Activity();
		super.onRebind(intent);
	}

	/**
	 * Dropping the Messenger stops Send_js_result from sending; returning true asks the system to
	 * call onRebind on the next bind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mBound = false;
		messageHandler = null;
		return true;
	}

	/**
	 * A playlist takes precedence. Its message is "PlayList <name>,<position>"; otherwise the song
	 * is sent as "Song album,duration,image_url,song_name,videoID", comma-joined with no escaping.
	 */
	private void update_Activity() {
		if (current_playlist != null) {
			Send_js_result("PlayList " + current_playlist.name + ","+current_PL_position);
		} else if (current_song != null) {
			Send_js_result("Song " + current_song.album + "," + current_song.duration + "," + current_song.image_url + "," + current_song.song_name + "," + current_song.videoID);
		}
	}

	private Messenger messageHandler;
	private boolean mBound;
	public boolean wifi_state;
	ConnectivityManager cm;
	private MediaPlayer player;

	public boolean get_equalizer_state() {
		return check_equalizer();
	}

	/**
	 * Does nothing while player is null, because the effects are bound to its audio session id.
	 */
	private void setup_Equalizer_n_BB() {
		if (player != null) {
			Audio_session_id = player.getAudioSessionId();
			setup_Equalizer();
			setup_BB();
		}
	}

	public void update_eq() {
		setup_Equalizer_n_BB();
	}

	/**
	 * Setting up lazily means the first caller gets a real band count; it stays 0 if the equalizer
	 * reports no bands.
	 */
	public int get_num_sliders() {
		if (num_sliders > 0) {
			return num_sliders;
		} else {
			setup_Equalizer_n_BB();
			return num_sliders;
		}
	}

	/**
	 * Applies only when the equalizer switch is on.
	 */
	public void use_preset(int p) {
		if (check_equalizer()) {
			if (eq == null)
				return;
			eq.usePreset((short) p);

			// store the preset's band levels as the user's levels
			String properties = eq.getProperties().toString();
			int band_index = 0;
			for (String band : properties.split(";")) {

				if (band.startsWith("band")) {
					String[] blvl = band.split("=");
					Editor e = prefs.edit();
					e.putInt("lvl_" + band_index, Integer.valueOf(blvl[1]));
					e.commit();
					band_index++;
				}

			}

		}

	}

	public ArrayList<String> get_Preset_names() {
		return preset_names;
	}

	/**
	 * Creates the equalizer once, with priority 0, on the current session. It reads the band
	 * count, level range, centre frequencies and preset names, then either applies the stored
	 * levels or, with the switch off, flattens every band to 0 and turns bass boost off.
	 */
	private void setup_Equalizer() {
		if (eq == null)
			eq = new Equalizer(0, Audio_session_id);

		if (eq != null) {
			num_sliders = eq.getNumberOfBands();
			short[] r = eq.getBandLevelRange();
			min_level = r[0];
			max_level = r[1];
			freqs = get_freqs();
			preset_names = new ArrayList<String>();
			short n = eq.getNumberOfPresets();
			for (int i = 0; i < n; i++) {
				preset_names.add(eq.getPresetName((short) i));
			}
			if (check_equalizer()) {
				if (eq != null)
					eq.setEnabled(true);
				ArrayList<Integer> levels = get_levels();
				if (levels != null)
					for (int i = 0; i < num_sliders; i++) {
						if (levels.size() > i && levels.get(i) != null) {
							eq.setBandLevel((short) i, Short.valueOf(levels.get(i).toString()));
						}
					}

			} else {
				if (eq != null)
					for (int i = 0; i < num_sliders; i++) {
						eq.setBandLevel((short) i, (short) 0);
					}
				if (bb != null) {
					bb.setEnabled(false);
					bb.setStrength((short) 0);
				}
			}

		}

	}

	public int[] freqs;

	// center frequency of each band in Hz
	private int[] get_freqs() {
		int[] freq = null;
		if (num_sliders > 0) {
			freq = new int[num_sliders];
			for (int i = 0; i < num_sliders; i++) {

				int[] fr = eq.getBandFreqRange((short) i);
				// Averages the band's lower and upper bounds, then divides by 1000; for example,
				// bounds of 30000 and 120000 give 150000/2/1000 = 75.
				int f = fr[0] + fr[1];
				f /= 2;
				f /= 1000;
				freq[i] = f;
			}

		}
		return freq;

	}

	/**
	 * Returns null when lvl_0 is absent. A missing key is skipped, so every later level moves down
	 * one index in the list.
	 */
	private ArrayList<Integer> get_levels() {
		ArrayList<Integer> levels = null;
		if (prefs != null && prefs.contains("lvl_" + 0)) {
			levels = new ArrayList<Integer>();
			for (int i = 0; i < num_sliders; i++) {
				if (prefs != null && prefs.contains("lvl_" + i)) {
					levels.add(prefs.getInt("lvl_" + i, 0));
				}
			}
		}

		return levels;
	}

	/**
	 * The strength is recomputed from BB_level on each call, so a changed preference takes effect
	 * on the next update_eq.
	 */
	private void setup_BB() {
		int BB = get_BB_level();
		// Bass boost follows the equalizer switch, like the bands.
		if (BB > 0 && check_equalizer()) {
			if (bb == null)
				bb = new BassBoost(0, Audio_session_id);
			if (bb != null) {
				bb.setEnabled(true);
				// The stored level is scaled by 10: a BB_level of 50 gives strength 500. A level
				// of 0, or the equalizer off, turns an existing bb off.
				bb.setStrength((short) (BB * 10));
			}
		} else if (bb != null) {
			bb.setEnabled(false);
		}

	}

	/**
	 * Effect setup may throw on devices without support; catching it keeps the service running and
	 * marks the equalizer as unavailable.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		root = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mini_player, null);
		this.mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		player = new MediaPlayer();
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		try {
			setup_Equalizer_n_BB();
		} catch (Exception e) {
			support_Equalizer = false;
			e.printStackTrace();
		}
		usage_allowed = prefs.getBoolean("Allowing_Usage", false);
		// The notification is built before any bind, because onBind passes it to startForeground.
		notification = notification_start();
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Media button events go to MyReceiver, but that receiver is registered only once audio
		// focus is granted in change_Play_button.
		mRemoteControlResponder = new ComponentName(getPackageName(), MyReceiver.class.getName());
		IntentFilter f = new IntentFilter();
		f.addAction("com.selreza.tuner4sc.android.PLAY_PAUSE");
		f.addAction("com.selreza.tuner4sc.android.NEXT");
		f.addAction("com.selreza.tuner4sc.android.PREV");
		f.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mMyReceiver, f);
		instance = this;

	}

	private int get_BB_level() {
		if (prefs != null && prefs.contains("BB_level")) {
			return prefs.getInt("BB_level", 0);
		}
		return 0;
	}

	private boolean check_equalizer() {
		if (prefs != null && prefs.contains("equalizer_on_off")) {
			return prefs.getBoolean("equalizer_on_off", false);
		}
		return false;
	}

	/**
	 * Only an intent carrying the extra stop=true (sent by the notification's close button) tears
	 * the service down; START_NOT_STICKY keeps the system from restarting it after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("stop") && extras.getBoolean("stop")) {
					dispose();
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returns "Class.method" for the stack frame at index 3; which caller that is depends on how
	 * many frames the runtime puts above this method.
	 */
	public static String getMethodName() {
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		final String methodName = ste[3].getMethodName();
		final String className = ste[3].getClassName();
		return className + "." + methodName;
	}

	/**
	 * "SelfDestruct" is sent first, while the Messenger is still set. The try block keeps the rest
	 * of the teardown running if unregistering or cancelling throws, and the player is released
	 * last.
	 */
	private void dispose() {
		Send_js_result("SelfDestruct");
		try {
			unregisterReceiver(mMyReceiver);
			if (am != null)
				am.unregisterMediaButtonEventReceiver(mRemoteControlResponder);

			if (am != null)
				am.abandonAudioFocus(afChangeListener);
			if (mNotificationManager != null)
				mNotificationManager.cancel(NOTIFICATION_CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		instance = null;
		stopForeground(true);
		if (mNotificationManager != null)
			mNotificationManager.cancel(NOTIFICATION_CODE);
		mNotificationManager = null;
		prefs = null;
		if (listen != null)
			listen.disable();
		listen = null;
		paramsF = null;
		stopSelf();
		timer = null;
		messageHandler = null;
		mBinder = null;
		if (root != null)
			((ViewGroup) root).removeAllViews();
		root = null;

		notification = null;
		am = null;
		cm = null;
		mMyReceiver = null;
		mRemoteControlResponder = null;
		afChangeListener = null;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Sends the exception message as an analytics exception hit, but only if the Allowing_Usage
	 * preference was true when onCreate ran.
	 */
	private void pst_exception(Exception e) {
		if (usage_allowed) {
			Tracker t = ((MyApplication) getApplication()).getTracker(TrackerName.APP_TRACKER);
			t.send(new HitBuilders.ExceptionBuilder().setDescription(e.getMessage()).build());
		}
	}

	/**
	 * With loop on, position 0 wraps to the last entry: in a list of 5, position becomes 5 and
	 * then 4. Shuffle picks any index in [0, size). Otherwise it stops at 0 and sends "FAKS".
	 */
	protected void onFloating_Back_pressed() {
		if (mBound)
			Send_js_result("Play_Pause");
		if (current_playlist != null) {
			if (looping && !shuffle) {
				if (current_PL_position - 1 < 0) {
					current_PL_position = current_playlist.list.size();
				}
				current_PL_position--;
				load_url(current_playlist.list.get(current_PL_position).videoID);
				update_song_name(current_playlist.list.get(current_PL_position).song_name);
				this.current_song = current_playlist.list.get(current_PL_position);
			} else if (shuffle) {
				Random rand = new Random();
				current_PL_position = rand.nextInt(current_playlist.list.size());
				load_url(current_playlist.list.get(current_PL_position).videoID);
				update_song_name(current_playlist.list.get(current_PL_position).song_name);
				this.current_song = current_playlist.list.get(current_PL_position);
			}
			//if tracks left
			else {
				if (current_PL_position - 1 >= 0) {
					current_PL_position--;
					load_url(current_playlist.list.get(current_PL_position).videoID);
					update_song_name(current_playlist.list.get(current_PL_position).song_name);
					this.current_song = current_playlist.list.get(current_PL_position);
				} else {
					Send_js_result("FAKS");
				}
			}
			update_Activity();
		}

	}

	/**
	 * With loop on, the last index wraps to 0: with 5 entries, 4 becomes -1 and then 0. Shuffle
	 * picks any index, and with neither set the end of the list sends "FAKS".
	 */
	protected void onFloating_Next_pressed() {
		if (mBound)
			Send_js_result("Play_Pause");

		if (current_playlist != null) {
			if (looping && !shuffle) {
				if (current_PL_position + 1 == current_playlist.list.size()) {
					current_PL_position = -1;
				}
				current_PL_position++;
				load_url(current_playlist.list.get(current_PL_position).videoID);
				update_song_name(current_playlist.list.get(current_PL_position).song_name);
				this.current_song = current_playlist.list.get(current_PL_position);

			} else if (shuffle) {
				Random rand = new Random();
				current_PL_position = rand.nextInt(current_playlist.list.size());
				load_url(current_playlist.list.get(current_PL_position).videoID);
				update_song_name(current_playlist.list.get(current_PL_position).song_name);
				this.current_song = current_playlist.list.get(current_PL_position);
			}
			//if tracks left
			else {
				if (current_PL_position + 1 < current_playlist.list.size()) {
					current_PL_position++;
					load_url(current_playlist.list.get(current_PL_position).videoID);
					update_song_name(current_playlist.list.get(current_PL_position).song_name);
					this.current_song = current_playlist.list.get(current_PL_position);
				} else {
					Send_js_result("FAKS");
				}
			}
			update_Activity();
		}

	}

	protected void onFloating_Play_pressed() {
		play_press_time = System.currentTimeMillis();
		// While a client is bound it owns the play state and only receives the toggle. Unbound,
		// the player is toggled directly, once a song is prepared.
		if (mBound) {
			Send_js_result("Play_Pause");
		} else if (ready) {
			if (playing) {
				player.pause();
				playing = false;
				change_Play_button(playing);
			} else {
				player.start();
				playing = true;
				change_Play_button(playing);
			}
		}
	}

	/**
	 * Only starting playback requests music-stream audio focus, and the media button receiver is
	 * registered only if the request is granted; pausing just swaps the notification icon.
	 */
	public void change_Play_button(boolean play) {
		if (play) {
			if (notification != null && notification.contentView != null && mNotificationManager != null) {
				notification.contentView.setImageViewResource(R.id.nfrp_play, R.drawable.nfrp_pause);
				mNotificationManager.notify(NOTIFICATION_CODE, notification);
			}
			am_result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (am_result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				am.registerMediaButtonEventReceiver(mRemoteControlResponder);
		} else {
			if (notification != null && notification.contentView != null && mNotificationManager != null) {
				notification.contentView.setImageViewResource(R.id.nfrp_play, R.drawable.nfrp_play);
				mNotificationManager.notify(NOTIFICATION_CODE, notification);
			}
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Handles the notification's button broadcasts and Wi-Fi state changes. When wifi_only is set,
	 * it reports "WiFi true/false", and on disconnect it pauses only sources whose videoID starts
	 * with "http", so local files keep playing.
	 */
	public BroadcastReceiver mMyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.selreza.tuner4sc.android.PLAY_PAUSE"))
				onFloating_Play_pressed();
			if (action.equals("com.selreza.tuner4sc.android.NEXT"))
				onFloating_Next_pressed();
			if (action.equals("com.selreza.tuner4sc.android.PREV"))
				onFloating_Back_pressed();
			if (action.equals(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				if (prefs.contains("wifi_only") && prefs.getBoolean("wifi_only", false)) {
					NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					wifi_state = ni.isConnected();
					Send_js_result("WiFi " + wifi_state);
					if (!ni.isConnected() && current_song != null && current_song.videoID != null) {
						if (current_song.videoID.startsWith("http")) {
							if (playing) {
								onFloating_Play_pressed();
							}
							Toast.makeText(getApplicationContext(), "Wi-Fi disconnected", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

		}
	};
	private Notification notification;

	@Override
	public void onDestroy() {
		dispose();
		super.onDestroy();
	}

	/**
	 * Every button uses the same request code but a different action; since PendingIntents with
	 * different actions are distinct, FLAG_UPDATE_CURRENT does not make one button overwrite
	 * another. FLAG_NO_CLEAR stops the user from swiping the notification away.
	 */
	private Notification notification_start() {
		RemoteViews rv = new RemoteViews("com.selreza.tuner4sc.android", R.layout.notification);
		NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(getApplicationContext());
		nbuilder.setSmallIcon(R.drawable.ic_stat).setContentTitle("Tuner").setContent(rv);
		//intents
		Intent playintent = new Intent();
		playintent.setAction("com.selreza.tuner4sc.android.PLAY_PAUSE");
		PendingIntent ppi = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_CODE, playintent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.nfrp_play, ppi);

		Intent nextintent = new Intent();
		nextintent.setAction("com.selreza.tuner4sc.android.NEXT");
		PendingIntent npi = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_CODE, nextintent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.nfrp_next, npi);

		Intent previntent = new Intent();
		previntent.setAction("com.selreza.tuner4sc.android.PREV");
		PendingIntent bpi = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_CODE, previntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.nfrp_back, bpi);

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, Tuner.class);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_CODE, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.open_app, resultPendingIntent);
		//stop intent
		Intent disposeintent = new Intent(this, Floating_service_2.class);
		disposeintent.putExtra("stop", true);
		PendingIntent dpi = PendingIntent.getService(getApplicationContext(), NOTIFICATION_CODE, disposeintent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.nfrp_close, dpi);
		Notification not = nbuilder.build();
		not.flags |= Notification.FLAG_NO_CLEAR;
		return not;
	}

	/**
	 * The toggle only forwards a message while a client is bound, so the flags are also set here
	 * to keep them consistent. A permanent loss within 2000 ms of a play press is ignored: a loss
	 * 1500 ms after the press changes nothing, while one 2500 ms after it gives up focus and
	 * pauses.
	 */
	OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (playing) {
					onFloating_Play_pressed();
					playing = false;
					was_playing = true;
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (!playing && was_playing) {
					onFloating_Play_pressed();
					playing = true;
					was_playing = false;
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if (System.currentTimeMillis() - play_press_time >= 2000) {
					am.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
					am.abandonAudioFocus(afChangeListener);
					if (playing) {
						onFloating_Play_pressed();
						playing = false;
						was_playing = false;
					}
				}
			}
		}
	};

	/**
	 * "VideoURL <name>" updates the notification title even when nothing is bound. Messages are
	 * sent only while bound, with the string as Message.obj, and a send failure whose message
	 * starts with "Can't marshal non-Parcelable" is not reported.
	 */
	final void Send_js_result(String js) {
		if (js.startsWith("VideoURL ")) {
			song_name = js.replace("VideoURL ", "");
			update_song_name(song_name);
		}
		if (mBound) {
			if (js != null) {
				Message toSend = Message.obtain();
				toSend.obj = js;
				if (toSend != null && toSend.obj != null) {
					try {
						messageHandler.send(toSend);
					} catch (Exception e) {
						if (e.getMessage() == null || !e.getMessage().startsWith("Can't marshal non-Parcelable"))
							pst_exception(e);
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A null name leaves the title unchanged; otherwise the notification is re-posted so the new
	 * text shows.
	 */
	public void update_song_name(String song_name) {
		if (song_name != null)
			if (notification != null && notification.contentView != null) {
				notification.contentView.setTextViewText(R.id.song_name, song_name);
				mNotificationManager.notify(NOTIFICATION_CODE, notification);
			}
	}

	public String get_PL_name() {
		return Playlist_name;
	}

	final void retry() {
		// The fresh player is not prepared until load_url's source is.
		ready = false;
		if (player != null)
			player.release();
		// A fresh player gets a new audio session id, which setup_Equalizer_n_BB reads before the
		// effects are set up again on it.
		player = new MediaPlayer();
		if (eq != null)
			eq.release();
		if (bb != null)
			bb.release();
		eq = null;
		bb = null;
		try {
			setup_Equalizer_n_BB();
		} catch (Exception er) {
			er.printStackTrace();
		}
		// The same source again: last_url is cleared so load_url does not skip it.
		String url = last_url;
		last_url = "";
		load_url(url);
	}

	public boolean get_equal_avail() {
		return support_Equalizer;
	}

	/**
	 * Remembers the last source given to the player, so that the same URL sent twice does not
	 * restart it.
	 */
	private String last_url = "";

	/**
	 * Handles one command string per call, and a string may match more than one branch. "PlayList
	 * Road,2" loads the playlist Road and plays entry 2 by calling itself with that entry's
	 * videoID. A position that does not parse becomes 0, and a name with no comma leaves the
	 * position at -1, so nothing is played.
	 */
	public void load_url(String url) {
		{
			if (url.startsWith("PlayList ")) {
				String[] data = url.split(",");
				Playlist_name = data[0].replace("PlayList ", "");
				if (data.length > 1) {
					try {
						current_PL_position = Integer.valueOf(data[1]);
					} catch (Exception e) {
						current_PL_position = 0;
					}
				} else {
					current_PL_position = -1;
					current_playlist = null;
				}
				if (!Playlist_name.equals("")) {
					current_playlist = new Playlist(Playlist_name);
					try {
						current_playlist.load();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (current_playlist.list != null)
						if (current_PL_position > -1 && current_PL_position < current_playlist.list.size()) {
							load_url(current_playlist.list.get(current_PL_position).videoID);
							update_song_name(current_playlist.list.get(current_PL_position).song_name);
							this.current_song = current_playlist.list.get(current_PL_position);
						}

				}
			}

			if (url.startsWith("javascript:player.setLoop(")) {
				// "javascript:player.setLoop(true);" strips to "true"; any other text gives false.
				looping = Boolean.valueOf(url.replace("javascript:player.setLoop(", "").replace(");", ""));
			}

			if (url.startsWith("javascript:player.setShuffle(")) {
				shuffle = Boolean.valueOf(url.replace("javascript:player.setShuffle(", "").replace(");", ""));
			}

			// In Wi-Fi-only mode without Wi-Fi, remote loads and remote play commands are refused
			// with "no network" before they reach the player.
			if (prefs != null && prefs.contains("wifi_only") && prefs.getBoolean("wifi_only", false)) {
				NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				wifi_state = ni.isConnected();
				if (!ni.isConnected()) {
					if (url.contains("api.soundcloud.com") || url.contains("player.cue") || (url.contains("playVideo") && current_song != null && current_song.videoID != null && current_song.videoID.startsWith("http"))) {
						Toast.makeText(getApplicationContext(), "Wi-Fi only mode selected, please connect to Wi-Fi", Toast.LENGTH_SHORT).show();
						Send_js_result("no network");
						return;
					}
				}
			}
			if (player != null)
				if (url.startsWith("https://api.soundcloud.com/tracks") || url.startsWith("/")) {
					if (url.equals(last_url))
						return;
					last_url = url;
					try {
						// A prepared player must be stopped and reset before it can take a new
						// data source; one still preparing is not reset here.
						if (ready) {
							player.stop();
							player.reset();
							ready = false;
						}
						player.setDataSource(url);
						player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							public boolean onError(MediaPlayer mp, int what, int extra) {
								// retry runs twice per error. Each releases the player before it,
								// so the failed one calls no completion listener afterwards.
								for (int r = 0; r < 2; r++) {
									retry();
								}
								return false;
							}
						});
						player.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(final MediaPlayer mp) {
								Send_js_result("ytplayer://onReady?data=null");
								ready = true;
							}
						});
						// Preparation is asynchronous, so ready stays false, and play or seek
						// commands are ignored, until onPrepared runs.
						player.prepareAsync();
						player.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								Send_js_result("ytplayer://onStateChange?data=0");
							}
						});
					} catch (IllegalArgumentException e) {
						Send_js_result("ytplayer://onError");
						e.printStackTrace();
					} catch (SecurityException e) {
						Send_js_result("ytplayer://onError");
						e.printStackTrace();
					} catch (IllegalStateException e) {
						Send_js_result("ytplayer://onError");
						e.printStackTrace();
					} catch (IOException e) {
						Send_js_result("ytplayer://onError");
						e.printStackTrace();
					}
				}
			if (ready && player != null && url != null && url.equals("javascript:player.pauseVideo();")) {
				playing = false;
				player.pause();
				change_Play_button(playing);
			}
			if (ready && player != null && url != null && url.equals("javascript:player.playVideo();")) {
				playing = true;
				player.start();
				change_Play_button(playing);
			}

			// The reply is "CurrentTime <ms>", taken from the player's position.
			if (ready && player != null && url != null && url.equals("javascript:alert('CurrentTime '+player.getCurrentTime())")) {
				Send_js_result("CurrentTime " + player.getCurrentPosition());
			}
			if (ready && player != null && url != null && url.startsWith("javascript:player.seekTo")) {
				// "javascript:player.seekTo(45000)" splits on '(' to give "45000)" and then on ')'
				// to give "45000", which seeks to 45000 ms; text that does not parse seeks to 0.
				String[] ms = url.split("\\(");
				ms = ms[1].split("\\)");
				int milli = 0;
				try {
					milli = Integer.valueOf(ms[0]);
				} catch (Exception e) {

				}
				player.seekTo(milli);
			}

			if (ready && url.equals("javascript:player.nextVideo();")) {
				onFloating_Next_pressed();
			}
			if (ready && url.equals("javascript:player.previousVideo();")) {
				onFloating_Back_pressed();
			}
		}

	}
}
