package com.selreza.tuner4sc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Covers: downloaded once, then from memory and from disk; local album art; rounded
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends AppTest {

	@Test
	public void a_cover_is_downloaded_once_then_served_from_memory_and_disk_and_shown_rounded() throws Exception {
		String cover = host.server.base() + "/artwork/103-t500x500.png";
		Song song = new Song(0);
		song.song_name = "Rainy Streets";
		song.album = "City Echo";
		song.duration = "PT3M23S";
		song.videoID = "https://api.soundcloud.com/tracks/103/stream";
		song.image_url = cover;
		host.tuner.play_song(song);
		final ImageView shown = (ImageView) host.tuner.findViewById(R.id.IV_image);
		assertTrue(host.idle_until(() -> cover.equals(shown.getTag()) && host.tuner.dwmge.drawableMap.containsKey(cover), 5000));
		host.idle(1000);
		assertEquals(1, Collections.frequency(host.server.artwork_requests, "103-t500x500.png"));
		Bitmap downloaded = host.tuner.dwmge.drawableMap.get(cover);
		Bitmap rounded = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals(0, rounded.getPixel(0, 0));
		assertEquals(downloaded.getPixel(250, 250), rounded.getPixel(rounded.getWidth() / 2, rounded.getHeight() / 2));
		// on disk: the table names the file under Tuner4sc
		File root = new File(Environment.getExternalStorageDirectory(), "Tuner4sc");
		String table = new String(Files.readAllBytes(new File(root, "url_2_cache").toPath()));
		assertTrue(table.startsWith(cover + ",,,img_"));
		assertTrue(new File(root, "image_cache/" + table.trim().split(",,,")[1]).exists());
		host.tuner.dwmge.drawableMap.clear();
		Object[] again = host.tuner.dwmge.fetchBitmapOnThread(cover);
		assertEquals(downloaded.getPixel(250, 250), ((Bitmap) again[1]).getPixel(250, 250));
		assertEquals(1, Collections.frequency(host.server.artwork_requests, "103-t500x500.png"));
	}

	@Test
	public void local_album_art_or_its_placeholder() {
		DrawableManager images = host.tuner.dwmge;
		Bitmap art = images.fetch_local_Drawable(host.tuner.getContentResolver(), "1", 6000);
		assertEquals(300, art.getWidth());
		assertEquals(0xFF8E24AA, art.getPixel(150, 150));
		Bitmap none = images.fetch_local_Drawable(host.tuner.getContentResolver(), "2", 6000);
		assertEquals(DrawableManager.default_btmp.getWidth(), none.getWidth());
		assertEquals(0xFF3F51B5, none.getPixel(none.getWidth() / 2, none.getHeight() / 2));
		Bitmap small = images.fetch_local_Drawable(host.tuner.getContentResolver(), "not an id", 10);
		assertEquals(DrawableManager.default_btmp_small.getWidth(), small.getWidth());
		assertFalse(small == DrawableManager.default_btmp_small);
	}
}
