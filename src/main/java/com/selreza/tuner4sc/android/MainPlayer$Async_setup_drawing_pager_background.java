package com.selreza.tuner4sc.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

/**
 * Fetches the cover again for a blurred background and hands the result to the tuner.
 */
class MainPlayer$Async_setup_drawing_pager_background
  extends AsyncTask<Void, Void, Object[]>
{
  final MainPlayer player;
  
  MainPlayer$Async_setup_drawing_pager_background(MainPlayer player)
  {
    this.player = player;
  }
  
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
    String currentUrl = player.playing_song.image_url;
    // A result for an earlier song is dropped when the current address no longer matches.
    if (fetchedUrl.equals(currentUrl))
    {
      Bitmap fetched = (Bitmap)result[1];
      Bitmap background;
      // A missing or configless bitmap falls back to a bundled resource, or null without a tuner.
      if ((fetched == null) || (fetched.getConfig() == null))
      {
        if (player.tuner == null) {
          background = null;
        } else {
          background = BitmapFactory.decodeResource(player.tuner.getResources(), 2130837700);
        }
      }
      else
      {
        Bitmap.Config config = fetched.getConfig();
        background = fetched.copy(config, true);
      }
      try
      {
        float radius = 16.0F;
        this.player.Blur_Bitmap_RS(background, radius);
      }
      catch (NoClassDefFoundError e)
      {
        // RenderScript is not available
        background = this.player.Load_blur_image(background);
      }
      // Tuner and song are checked again here because they can change while the task runs.
      if ((player.tuner != null) && (background != null) && (player.playing_song != null) && (player.playing_song.image_url != null))
      {
        String imageUrl = player.playing_song.image_url;
        player.tuner.songClickedListener(background, imageUrl);
      }
    }
    super.onPostExecute(result);
  }
}
