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
  
  /**
   * Unlike play, pause does not fall back to the tuner's song.
   */
  public void onClick(View view)
  {
    if (player.playing_song == null)
    {
      String message = "No Song selected";
      Toast.makeText(this.player.getActivity(), message, 0).show();
    }
    else
    {
      this.player.pause();
    }
  }
}
