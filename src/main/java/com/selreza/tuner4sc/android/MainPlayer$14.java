/*
 * On click, opens the playlist selection dialog for the current song, or shows a short toast
 * instead when no song is loaded.
 */
package com.selreza.tuner4sc.android;

import android.view.View;
import android.widget.Toast;

class MainPlayer$14
  implements View.OnClickListener
{
  final MainPlayer player;

  MainPlayer$14(MainPlayer player)
  {
    this.player = player;
  }

  public void onClick(View view)
  {
    if (this.player.playing_song == null)
      Toast.makeText(this.player.getActivity(), "No song selected", Toast.LENGTH_SHORT).show();
    else
      this.player.show_PL_selection_dialog();
  }
}
