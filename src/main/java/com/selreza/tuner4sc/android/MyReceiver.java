/*
 * Media-button receiver that passes a released play or headset-hook key to the running floating
 * service's play handler. It ignores other actions and keys, and does nothing when no service
 * instance exists.
 */
package com.selreza.tuner4sc.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MyReceiver
  extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (Intent.ACTION_MEDIA_BUTTON.equals(action))
    {
      KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      // Only the key release is handled, so each press toggles once, not on both down and up.
      if (keyEvent.getAction() == KeyEvent.ACTION_UP)
      {
        int keyCode = keyEvent.getKeyCode();
        if ((KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) || (KeyEvent.KEYCODE_HEADSETHOOK == keyCode))
        {
          if (Floating_service_2.instance != null) {
            Floating_service_2.instance.onFloating_Play_pressed();
          }
        }
      }
    }
  }
  
  /**
   * Android creates receivers through this no-argument constructor.
   */
  public MyReceiver() {}
}
