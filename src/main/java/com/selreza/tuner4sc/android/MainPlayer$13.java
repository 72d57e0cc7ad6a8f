/*
 * Toggles the player's repeat flag on click, sends it as the loop setting to the tuner's web
 * player when a tuner is attached, and swaps the button icon to match.
 */
package com.selreza.tuner4sc.android;

import android.view.View;
import android.widget.ImageButton;

class MainPlayer$13
  implements View.OnClickListener
{
  final MainPlayer player;

  MainPlayer$13(MainPlayer player)
  {
    this.player = player;
  }

  public void onClick(View view)
  {
    // The flag flips before the script is built, so turning repeat on sends setLoop(true).
    this.player.repeat = (!this.player.repeat);
    ImageButton button = (ImageButton)view;
    if (this.player.tuner != null)
      this.player.tuner.send_request("javascript:player.setLoop(" + this.player.repeat + ");");
    if (this.player.repeat)
      button.setImageResource(R.drawable.repeat_blue);
    else
      button.setImageResource(R.drawable.repeat_white);
  }
}
