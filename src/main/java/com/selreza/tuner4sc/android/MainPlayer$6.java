/*
 * Click listener that opens the tuner's Equalizer option when a tuner exists. The send_ga call
 * after it runs even without a tuner.
 */
package com.selreza.tuner4sc.android;

import android.view.View;

class MainPlayer$6
  implements View.OnClickListener
{
  final MainPlayer player;
  
  MainPlayer$6(MainPlayer player)
  {
    this.player = player;
  }
  
  public void onClick(View view)
  {
    if (player.tuner != null)
      player.tuner.OptionSelected("Equalizer");
    
    this.player.send_ga("Equalizer", "Equalizer selected", "");
  }
}
