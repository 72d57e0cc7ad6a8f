/*
 * Forwards seek bar moves to the player: only drags made by the user, and only while a song is
 * loaded, call update_player with the new progress value.
 */
package com.selreza.tuner4sc.android;

import android.widget.SeekBar;

class MainPlayer$1
  implements SeekBar.OnSeekBarChangeListener
{
  final MainPlayer player;

  MainPlayer$1(MainPlayer player)
  {
    this.player = player;
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if ((fromUser) && (this.player.playing_song != null))
      this.player.update_player(progress);
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
