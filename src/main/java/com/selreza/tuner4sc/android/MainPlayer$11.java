/*
 * Click listener that moves the player back to the previous song through prev_song on each click.
 */
package com.selreza.tuner4sc.android;

import android.view.View;

class MainPlayer$11
  implements View.OnClickListener
{
  final MainPlayer player;

  MainPlayer$11(MainPlayer player)
  {
    this.player = player;
  }

  public void onClick(View view)
  {
    this.player.prev_song();
  }
}
