/*
 * Keyboard Done action in the new-playlist dialog, with the same rules as the confirm button. A
 * blank name shows a toast and leaves the dialog open, while any other name adds the song, hides
 * the keyboard and closes the dialog.
 */
package com.selreza.tuner4sc.android;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

class MainPlayer$23
  implements TextView.OnEditorActionListener
{
  final MainPlayer player;
  private final EditText et_PL_name;
  private final Dialog dialog_new_PL;

  MainPlayer$23(MainPlayer player, EditText editText, Dialog dialog)
  {
    this.player = player;
    this.et_PL_name = editText;
    this.dialog_new_PL = dialog;
  }

  public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
  {
    // Any editor action other than Done is ignored.
    if (actionId == EditorInfo.IME_ACTION_DONE)
      if (this.et_PL_name.getText().toString().trim().equals(""))
      {
        Toast.makeText(this.player.getActivity(), "Playlist name can't be empty !", Toast.LENGTH_LONG).show();
      }
      else
      {
        this.player.Add_song_to_PlayList(this.et_PL_name.getText().toString());
        InputMethodManager inputMethodManager = (InputMethodManager)this.player.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.et_PL_name.getWindowToken(), 0);
        this.dialog_new_PL.dismiss();
      }
    // Returning false leaves the event unconsumed in every case, so the system's default handling
    // of the action still runs.
    return false;
  }
}
