/*
 * These tests check DrawableManager against the local test server. A cover shown by the main
 * player is requested once, kept in memory and on disk, and drawn rounded. A view wider than its
 * cover shows the cover as it is, and a failed download shows the placeholder and is not cached.
 * Local album art falls back to a copy of the placeholder.
 */
package com.selreza.tuner4sc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
		// The wait ends once the shown view's tag is the cover address and the bitmap is held in
		// memory.
		assertTrue(host.idle_until(() -> cover.equals(shown.getTag()) && host.tuner.drw_mgr.drawableMap.containsKey(cover), 5000));
		// The extra second gives any second request time to arrive before the count is checked.
		host.idle(1000);
		assertEquals(1, Collections.frequency(host.server.artwork_requests, "103-t500x500.png"));
		Bitmap downloaded = host.tuner.drw_mgr.drawableMap.get(cover);
		Bitmap rounded = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// A transparent corner shows the rounding, while the centre pixel matches the downloaded
		// image.
		assertEquals(0, rounded.getPixel(0, 0));
		assertEquals(downloaded.getPixel(250, 250), rounded.getPixel(rounded.getWidth() / 2, rounded.getHeight() / 2));
		// on disk: the table names the file under Tuner4sc
		File root = new File(Environment.getExternalStorageDirectory(), "Tuner4sc");
		String table = new String(Files.readAllBytes(new File(root, "url_2_cache").toPath()));
		// A table line reads "<address>,,,img_…", and its second field names the file inside
		// image_cache.
		assertTrue(table.startsWith(cover + ",,,img_"));
		assertTrue(new File(root, "image_cache/" + table.trim().split(",,,")[1]).exists());
		// With memory cleared, fetchBitmapOnThread has to read the disk copy; the request count
		// still at 1 shows no new download was made.
		host.tuner.drw_mgr.drawableMap.clear();
		Object[] again = host.tuner.drw_mgr.fetchBitmapOnThread(cover);
		assertEquals(downloaded.getPixel(250, 250), ((Bitmap) again[1]).getPixel(250, 250));
		assertEquals(1, Collections.frequency(host.server.artwork_requests, "103-t500x500.png"));
	}

	@Test
	public void a_view_wider_than_its_cover_shows_it_and_a_failed_download_shows_the_placeholder_uncached() throws Exception {
		DrawableManager images = host.tuner.drw_mgr;
		images.drawableMap.clear();
		String cover = host.server.base() + "/artwork/104-t500x500.png", missing = host.server.base() + "/missing.png";
		ImageView wide = new ImageView(host.tuner);
		// Lays the view out 200 wide and 100 high without attaching it to a window.
		wide.layout(0, 0, 200, 100);
		wide.setTag(cover);
		// downloaded, then from memory: the 100-wide cover is not cropped
		images.fetchDrawableOnThread(cover, wide);
		assertTrue(host.idle_until(() -> wide.getDrawable() != null, 5000));
		wide.setImageDrawable(null);
		images.fetchDrawableOnThread(cover, wide);
		// The second fetch is served from memory straight away and keeps the full 100-pixel
		// height.
		assertEquals(100, ((BitmapDrawable) wide.getDrawable()).getBitmap().getHeight());
		// a failed download shows the placeholder and is asked for again next time
		wide.setTag(missing);
		wide.setImageDrawable(null);
		images.fetchDrawableOnThread(missing, wide);
		assertTrue(host.idle_until(() -> wide.getDrawable() != null, 5000));
		// A failed address is never stored, so every later lookup misses again.
		assertNull(images.fetchBitmap_no_Thread(missing, wide));
		assertFalse(images.drawableMap.containsKey(missing));
		assertNull(images.fetchBitmap_no_Thread(missing, wide));
		// a background that arrives after the song was cleared is dropped
		host.tuner.main_player.playing_song = null;
		// Calls onPostExecute directly after playing_song is cleared; the test passes as long as
		// nothing throws.
		new MainPlayer.Async_setup_drawing_pager_background(host.tuner.main_player).onPostExecute(new Object[] { cover, null });
	}

	@Test
	public void local_album_art_or_its_placeholder() {
		DrawableManager images = host.tuner.drw_mgr;
		// Media id "1" has album art; id "2" falls back to the default placeholder; an id that
		// isn't a number, asked for at size 10, falls back to the small placeholder.
		Bitmap art = images.fetch_local_Drawable(host.tuner.getContentResolver(), "1", 6000);
		assertEquals(300, art.getWidth());
		assertEquals(0xFF8E24AA, art.getPixel(150, 150));
		Bitmap none = images.fetch_local_Drawable(host.tuner.getContentResolver(), "2", 6000);
		assertEquals(DrawableManager.default_btmp.getWidth(), none.getWidth());
		assertEquals(0xFF3F51B5, none.getPixel(none.getWidth() / 2, none.getHeight() / 2));
		Bitmap small = images.fetch_local_Drawable(host.tuner.getContentResolver(), "not an id", 10);
		assertEquals(DrawableManager.default_btmp_small.getWidth(), small.getWidth());
		// A copy rather than the shared fallback, so callers can change it without touching the
		// placeholder.
		assertFalse(small == DrawableManager.default_btmp_small);
	}
}
