/*
 * Confirm button of the new-playlist dialog. A blank or whitespace-only name shows a toast and
 * keeps the dialog open. Otherwise the song is added to the named playlist, the keyboard is hidden
 * and the dialog closes.
 */
package com.selreza.tuner4sc.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

class MainPlayer$22
  implements View.OnClickListener
{
  final MainPlayer player;
  private final EditText et_PL_name;
  private final Dialog dialog_new_PL;

  MainPlayer$22(MainPlayer player, EditText editText, Dialog dialog)
  {
    this.player = player;
    this.et_PL_name = editText;
    this.dialog_new_PL = dialog;
  }

  public void onClick(View view)
  {
    if (this.et_PL_name.getText().toString().trim().equals(""))
    {
      Toast.makeText(this.player.getActivity(), "Playlist name can't be empty !", Toast.LENGTH_LONG).show();
    }
    else
    {
      // The check trims the name but this call does not, so "  Mix " passes the check and is added
      // with its spaces.
      this.player.Add_song_to_PlayList(this.et_PL_name.getText().toString());
      InputMethodManager inputMethodManager = (InputMethodManager)this.player.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(this.et_PL_name.getWindowToken(), 0);
      this.dialog_new_PL.dismiss();
    }
  }
}
