/*
 * The host's part for the tests and the start (the host, Robolectric, lacks these): starts the
 * tracks API stand-in and points the "api_base" setting at it, gives the device a few audio files
 * and their media store, grants the permissions the manifest asks for, keeps the Facebook SDK off
 * the network, keeps each run's storage in its own folder, gives MediaPlayer their media info,
 * creates the playback service and hands its binder to the activity that binds it, then launches
 * Tuner; closing stops the player's polling timer.
 */
package com.selreza.tuner4sc.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.FacebookSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class Host {

	public TracksServer server;
	public Floating_service_2 service;
	public Tuner tuner;

	/** Album folder, then its tracks as file name and seconds; the first album has a cover */
	static final String[][] AUDIO = { { "Calm Album", "Evening Walk.wav", "3", "Morning Light.wav", "2" },
			{ "Road Songs", "Highway.wav", "4" } };

	public static Host launch(Intent intent) throws Exception {
		Host host = new Host();
		Application app = RuntimeEnvironment.getApplication();
		// storage lies in this run's own folder, even where an earlier run's thread asked for it late
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("storage"));
		// the permissions the manifest asks for are granted at install
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		// no run reaches Facebook's servers: the SDK's background requests are dropped
		FacebookSdk.setExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
			}
		});
		host.server = new TracksServer();
		app.getSharedPreferences("settings", 0).edit().putString("api_base", host.server.base()).commit();
		for (TracksServer.Track track : host.server.catalogue)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://api.soundcloud.com/tracks/" + track.id + "/stream"),
					new ShadowMediaPlayer.MediaInfo(track.duration, 0));
		for (String[] album : AUDIO) {
			File folder = new File(MediaStoreProvider.music_folder(), album[0]);
			folder.mkdirs();
			for (int i = 1; i < album.length; i += 2) {
				File file = new File(folder, album[i]);
				write_wav(file, Integer.parseInt(album[i + 1]));
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
						new ShadowMediaPlayer.MediaInfo(Integer.parseInt(album[i + 1]) * 1000, 0));
			}
		}
		FileOutputStream cover = new FileOutputStream(new File(MediaStoreProvider.music_folder(), AUDIO[0][0] + "/cover.png"));
		cover.write(TracksServer.solid_png(new Color(0x8E24AA), 300));
		cover.close();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		host.service = Robolectric.buildService(Floating_service_2.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Floating_service_2.class),
				host.service.new LocalBinder());
		host.tuner = Robolectric.buildActivity(Tuner.class, intent).setup().get();
		// the system calls onBind with the intent that binds
		host.service.onBind(shadowOf(app).getNextStartedService());
		host.idle(200);
		return host;
	}

	public static Host launch() throws Exception {
		return launch(new Intent(RuntimeEnvironment.getApplication(), Tuner.class));
	}

	/** 8 kHz, 16-bit mono PCM: a tone of the given length */
	static void write_wav(File file, int seconds) throws IOException {
		int samples = 8000 * seconds;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples * 2));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(16000));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples * 2));
		for (int i = 0; i < samples; i++)
			out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000))));
		out.close();
	}

	/** Lets the app run for this long: its main looper, its timers and its background work */
	public void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs the app until the condition holds, at most for ms */
	public boolean idle_until(Callable<Boolean> condition, long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			if (condition.call())
				return true;
			idle(50);
		}
		return condition.call();
	}

	public void close() {
		server.stop();
		// the player's polling timer outlives its screen; it stops with the run
		Timer timer = ReflectionHelpers.getField(tuner.main_player, "timer");
		if (timer != null)
			timer.cancel();
	}
}
