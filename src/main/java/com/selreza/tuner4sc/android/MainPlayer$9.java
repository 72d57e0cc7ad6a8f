/*
 * Pause button handler: it pauses only when a song is set, and otherwise shows a short "No Song
 * selected" toast.
 */
package com.selreza.tuner4sc.android;

import android.view.View;
import android.widget.Toast;

class MainPlayer$9
  implements View.OnClickListener
{
  final MainPlayer player;
  
  MainPlayer$9(MainPlayer player)
  {
    this.player = player;
  }
  
  public void onClick(View view)
  {
    if (player.playing_song == null)
    {
      Toast.makeText(this.player.getActivity(), "No Song selected", Toast.LENGTH_SHORT).show();
    }
    else
    {
      this.player.pause();
    }
  }
}
