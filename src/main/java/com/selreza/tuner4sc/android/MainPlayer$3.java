/*
 * Click listener that opens the tuner's Search option and does nothing while no tuner is attached.
 */
package com.selreza.tuner4sc.android;

import android.view.View;

class MainPlayer$3
  implements View.OnClickListener
{
  final MainPlayer player;
  
  MainPlayer$3(MainPlayer player)
  {
    this.player = player;
  }
  
  public void onClick(View view)
  {
    if (player.tuner != null) {
      player.tuner.OptionSelected("Search");
    }
  }
}
