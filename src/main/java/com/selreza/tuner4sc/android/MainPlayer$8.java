/*
 * Play button handler: if the player has no song yet, it takes the tuner's current song. It then
 * plays, or shows a toast when there is still no song.
 */
package com.selreza.tuner4sc.android;

import android.view.View;
import android.widget.Toast;

class MainPlayer$8
  implements View.OnClickListener
{
  final MainPlayer player;
  
  MainPlayer$8(MainPlayer player)
  {
    this.player = player;
  }
  
  public void onClick(View view)
  {
    // The tuner's song is adopted only when the player has none, so a song already chosen is never
    // replaced here.
    if ((player.tuner != null) && (player.tuner.playing_song != null) && (player.playing_song == null)) {
      player.playing_song = player.tuner.playing_song;
    }
    if (player.playing_song == null)
    {
      Toast.makeText(this.player.getActivity(), "No Song selected", Toast.LENGTH_SHORT).show();
    }
    else
    {
      this.player.play();
    }
  }
}
