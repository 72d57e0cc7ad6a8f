/*
 * Share button handler: it opens the share dialog only for a song that has a name, and otherwise
 * shows a short "No song selected" toast.
 */
package com.selreza.tuner4sc.android;

import android.view.View;
import android.widget.Toast;

class MainPlayer$5
  implements View.OnClickListener
{
  final MainPlayer player;
  
  MainPlayer$5(MainPlayer player)
  {
    this.player = player;
  }
  
  public void onClick(View view)
  {
    if ((player.playing_song != null) && (player.playing_song.song_name != null))
    {
      this.player.show_share_dialog();
    }
    else
    {
      Toast.makeText(this.player.getActivity(), "No song selected", Toast.LENGTH_SHORT).show();
    }
  }
}
