/*
 * Toggles the player's shuffle flag on click, sends the new value to the tuner's web player when a
 * tuner is attached, and swaps the button icon to blue or white to match.
 */
package com.selreza.tuner4sc.android;

import android.view.View;
import android.widget.ImageButton;

class MainPlayer$12
  implements View.OnClickListener
{
  final MainPlayer player;

  MainPlayer$12(MainPlayer player)
  {
    this.player = player;
  }

  public void onClick(View view)
  {
    // The flag flips before the script is built, so turning shuffle on sends setShuffle(true).
    this.player.shuffle = (!this.player.shuffle);
    ImageButton button = (ImageButton)view;
    if (this.player.tuner != null)
      this.player.tuner.send_request("javascript:player.setShuffle(" + this.player.shuffle + ");");
    if (this.player.shuffle)
      button.setImageResource(R.drawable.shuff_blue);
    else
      button.setImageResource(R.drawable.shuff_white);
  }
}
