package com.selreza.tuner4sc.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

/**
 * Loads the current song's cover off the UI thread, rounds its corners with radius 4, then
 * publishes it and builds the paints.
 */
class MainPlayer$Async_setup_drawing
  extends AsyncTask<Void, Void, Bitmap>
{
  final MainPlayer player;
  
  MainPlayer$Async_setup_drawing(MainPlayer player)
  {
    this.player = player;
  }
  
  protected Bitmap doInBackground(Void... params)
  {
    Bitmap rounded = null;
    // With any of these missing the task returns null and onPostExecute sets not_loaded_image, so
    // a later pass can load it again.
    if ((player.playing_song != null) && (player.iv_image != null) && (player.tuner != null) && (player.playing_song.image_url != null)) {
      try
      {
        // Addresses starting with "http" go to the network fetch; anything else is read through
        // the content resolver.
        if (player.playing_song.image_url.startsWith("http"))
        {
          Bitmap fetched = player.drw_mgr.fetchBitmap_no_Thread(player.playing_song.image_url, player.iv_image);
          
          // A failed or null fetch throws here and lands in the catch, which uses the default
          // image instead.
          Bitmap.Config config = fetched.getConfig();
          Bitmap copy = fetched.copy(config, true);
          int radius = 4;
          rounded = DrawableManager.getRoundedCornerBitmap(copy, radius);
        }
        else
        {
          Bitmap local = player.drw_mgr.fetch_local_Drawable(this.player.getActivity().getContentResolver(), player.playing_song.image_url, 6000);
          
          Bitmap.Config config = local.getConfig();
          Bitmap copy = local.copy(config, true);
          int radius = 4;
          rounded = DrawableManager.getRoundedCornerBitmap(copy, radius);
        }
      }
      catch (Exception e)
      {
        // Fall back to the default image
        Bitmap.Config defaultConfig = DrawableManager.default_btmp.getConfig();
        Bitmap fallback = DrawableManager.default_btmp.copy(defaultConfig, true);
        
        Bitmap.Config config = fallback.getConfig();
        Bitmap copy = fallback.copy(config, true);
        int radius = 4;
        rounded = DrawableManager.getRoundedCornerBitmap(copy, radius);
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
      // The tag records which image address is on screen.
      player.iv_image.setTag(player.playing_song.image_url);
      player.not_loaded_image = false;
      if (player.tuner != null) {
        // The tuner gets its own copy, separate from the bitmap shown here.
        player.tuner.image_changed(bitmap.copy(bitmap.getConfig(), true));
      }
      if (player.tuner != null)
      {
        MainPlayer$Async_setup_drawing_pager_background backgroundTask = new MainPlayer$Async_setup_drawing_pager_background(this.player);
        Void[] noParams = new Void[0];
        backgroundTask.execute(noParams);
      }
      // Paints are only rebuilt after a successful load: p1 a 3px white outline, p2 a white fill
      // at alpha 68 of 255, p3 an 8px white outline.
      player.p1 = new Paint();
      player.p1.setStyle(Paint.Style.STROKE);
      int white = Color.rgb(255, 255, 255);
      player.p1.setColor(white);
      player.p1.setStrokeWidth(3.0F);
      player.p1.setAntiAlias(true);
      
      player.p2 = new Paint();
      player.p2.setStyle(Paint.Style.FILL);
      int translucentWhite = Color.argb(68, 255, 255, 255);
      player.p2.setColor(translucentWhite);
      player.p2.setAntiAlias(true);
      
      player.p3 = new Paint();
      player.p3.setStyle(Paint.Style.STROKE);
      player.p3.setColor(white);
      player.p3.setStrokeWidth(8.0F);
      player.p3.setAntiAlias(true);
      
      super.onPostExecute(bitmap);
    }
  }
}
