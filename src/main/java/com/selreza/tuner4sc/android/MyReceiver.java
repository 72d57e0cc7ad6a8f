package com.selreza.tuner4sc.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns a released play or headset button into the floating service's play action.
 */
public class MyReceiver
  extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    String mediaButton = "android.intent.action.MEDIA_BUTTON";
    if (mediaButton.equals(action))
    {
      KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
      // 1 is ACTION_UP; 126 is KEYCODE_MEDIA_PLAY, 79 is KEYCODE_HEADSETHOOK
      if (keyEvent.getAction() == 1)
      {
        int keyCode = keyEvent.getKeyCode();
        if ((126 == keyCode) || (79 == keyCode))
        {
          // Has no effect while the floating service has no instance.
          if (Floating_service_2.instance != null) {
            Floating_service_2.instance.onFloating_Play_pressed();
          }
        }
      }
    }
  }
  
  public MyReceiver() {}
}
