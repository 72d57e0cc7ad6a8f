package com.selreza.tuner4sc.android;

import java.util.TimerTask;

/**
 * Timer task whose run calls the player's Run_method, so scheduling it repeats that refresh.
 */
class MainPlayer$19 extends TimerTask
{
  final MainPlayer player;

  MainPlayer$19(MainPlayer player)
  {
    this.player = player;
  }

  public void run()
  {
    this.player.Run_method();
  }
}
