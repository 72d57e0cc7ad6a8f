/*
 * Handles a pick in the add-to-playlist dialog. Row 0 opens the new-playlist dialog, a Cancel row
 * just closes the dialog, and any other row adds the current song to the playlist named by its
 * text.
 */
package com.selreza.tuner4sc.android;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class MainPlayer$21
  implements AdapterView.OnItemClickListener
{
  final MainPlayer player;
  private final Dialog dialog_new_PL;

  MainPlayer$21(MainPlayer player, Dialog dialog)
  {
    this.player = player;
    this.dialog_new_PL = dialog;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The first entry creates a new playlist
    if (position == 0)
    {
      this.dialog_new_PL.dismiss();
      this.player.show_new_PL_dialog();
    }
    else
    {
      // Other rows are matched by their text, so a playlist named Cancel would be treated as the
      // Cancel row.
      String name = ((TextView)view).getText().toString();
      if (name.equals("Cancel"))
      {
        this.dialog_new_PL.dismiss();
      }
      else
      {
        this.player.Add_song_to_PlayList(name);
        this.dialog_new_PL.dismiss();
      }
    }
  }
}
