/*
 * Runs after the player's root view is laid out, then removes itself from the view tree observer
 * so it does not run again. If a song is loaded, it shows pause or play according to the playing
 * flag and attaches the matching click listener. It reports that state to the tuner, then
 * refreshes the song views and artwork and starts Run_method.
 */
package com.selreza.tuner4sc.android;

import android.os.Build;
import android.view.ViewTreeObserver;

class MainPlayer$15
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  final MainPlayer player;

  MainPlayer$15(MainPlayer player)
  {
    this.player = player;
  }

  public void onGlobalLayout()
  {
    if (this.player.playing_song != null)
    {
      if (this.player.playing)
      {
        this.player.IB_main_play.setImageResource(R.drawable.pause);
        // The listener is swapped together with the icon, so a tap on the pause icon pauses and a
        // tap on the play icon plays.
        this.player.IB_main_play.setOnClickListener(this.player.IB_main_pause_click_listener);
        if (this.player.tuner != null)
          this.player.tuner.play_state_changed(true);
      }
      else
      {
        this.player.IB_main_play.setImageResource(R.drawable.play);
        this.player.IB_main_play.setOnClickListener(this.player.IB_main_play_click_listener);
        if (this.player.tuner != null)
          this.player.tuner.play_state_changed(false);
      }
      this.player.set_song_views();
      this.player.setup_drawing();
      this.player.Run_method();
    }
    // Only needed once, after the first layout pass
    ViewTreeObserver observer = this.player.v_root.getViewTreeObserver();
    // removeOnGlobalLayoutListener exists only from Jelly Bean; older versions need the deprecated
    // name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      observer.removeOnGlobalLayoutListener(this);
    else
      observer.removeGlobalOnLayoutListener(this);
  }
}
