package com.selreza.tuner4sc.android;

import android.graphics.Bitmap;

/**
 * Callbacks the player uses for requests, image changes, progress angle and play state.
 */
public abstract interface MainPlayer$update_Activity
{
  public abstract void send_request(String request);
  
  public abstract void image_changed(Bitmap bitmap);
  
  public abstract void angle_Changed(float angle);
  
  public abstract void play_state_changed(Boolean playing);
}
