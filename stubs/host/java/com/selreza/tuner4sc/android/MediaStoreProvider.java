/*
 * Stand-in for the device's media store (the host has none), used by the tests and the start: a
 * content provider for the authority "media" over the audio files in the device's Music folder,
 * one subfolder per album. It answers MediaStore.Audio.Media queries from an in-memory table of
 * those files (duration read from each WAV header) and serves an album's cover.png as its album
 * art.
 */
package com.selreza.tuner4sc.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The Music folder, scanned on the first query */
	static File music_folder() {
		return new File(Environment.getExternalStorageDirectory(), "Music");
	}

	private SQLiteDatabase table() {
		if (db != null)
			return db;
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist TEXT, album TEXT, title TEXT, _data TEXT,"
				+ " _display_name TEXT, duration INTEGER, is_music INTEGER, album_id INTEGER)");
		File[] albums = music_folder().listFiles();
		if (albums == null)
			return db;
		Arrays.sort(albums);
		for (int a = 0; a < albums.length; a++) {
			File[] files = albums[a].listFiles();
			if (files == null)
				continue;
			Arrays.sort(files);
			for (File file : files) {
				if (!file.getName().endsWith(".wav"))
					continue;
				ContentValues row = new ContentValues();
				row.put("artist", "<unknown>");
				row.put("album", albums[a].getName());
				row.put("title", file.getName().replace(".wav", ""));
				row.put("_data", file.getPath());
				row.put("_display_name", file.getName());
				row.put("duration", wav_duration(file));
				row.put("is_music", 1);
				row.put("album_id", a + 1);
				db.insert("audio", null, row);
			}
		}
		return db;
	}

	/** The length in ms of a PCM WAV file: its data size over its byte rate */
	static long wav_duration(File file) {
		try {
			RandomAccessFile wav = new RandomAccessFile(file, "r");
			byte[] header = new byte[44];
			wav.readFully(header);
			wav.close();
			long byte_rate = little_endian(header, 28), data_size = little_endian(header, 40);
			return data_size * 1000 / byte_rate;
		} catch (Exception e) {
			return 0;
		}
	}

	private static long little_endian(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16
				| (long) (bytes[offset + 3] & 0xff) << 24;
	}

	/** The cover of the album with this id, or null */
	private File album_art(Uri uri) {
		Cursor c = table().rawQuery("SELECT _data FROM audio WHERE album_id = ? LIMIT 1",
				new String[] { uri.getLastPathSegment() });
		File cover = null;
		if (c.moveToFirst())
			cover = new File(new File(c.getString(0)).getParentFile(), "cover.png");
		c.close();
		return cover != null && cover.exists() ? cover : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPath().startsWith("/external/audio/albumart/")) {
			if (album_art(uri) == null)
				return null;
			return table().rawQuery("SELECT DISTINCT album_id FROM audio WHERE album_id = ?",
					new String[] { uri.getLastPathSegment() });
		}
		if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
			return null;
		return table().query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File cover = album_art(uri);
		if (cover == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
