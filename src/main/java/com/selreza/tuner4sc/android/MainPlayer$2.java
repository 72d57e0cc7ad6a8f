/*
 * Click listener that opens the Settings option through the tuner; with no tuner attached, the
 * click does nothing.
 */
package com.selreza.tuner4sc.android;

import android.view.View;

class MainPlayer$2
  implements View.OnClickListener
{
  final MainPlayer player;

  MainPlayer$2(MainPlayer player)
  {
    this.player = player;
  }

  public void onClick(View view)
  {
    if (this.player.tuner != null)
      this.player.tuner.OptionSelected("Settings");
  }
}
