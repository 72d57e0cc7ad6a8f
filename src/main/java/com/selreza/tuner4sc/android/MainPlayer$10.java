/*
 * Click listener that moves the player to the next song by calling next_song on each click.
 */
package com.selreza.tuner4sc.android;

import android.view.View;

class MainPlayer$10
  implements View.OnClickListener
{
  final MainPlayer player;

  MainPlayer$10(MainPlayer player)
  {
    this.player = player;
  }

  public void onClick(View view)
  {
    this.player.next_song();
  }
}
