/*
 * Timer task that calls the player's Run_method each time its Timer fires, on the Timer's own
 * thread.
 */
package com.selreza.tuner4sc.android;

import java.util.TimerTask;

class MainPlayer$30
  extends TimerTask
{
  final MainPlayer player;
  
  MainPlayer$30(MainPlayer player)
  {
    this.player = player;
  }
  
  public void run()
  {
    this.player.Run_method();
  }
}
