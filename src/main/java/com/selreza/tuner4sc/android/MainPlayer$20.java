/*
 * Handles a pick in the share dialog: the text of the tapped row selects the channel, and the
 * branch dismisses the dialog and shares the current song. Facebook and Messenger share a link
 * card when perma_link starts with http, and otherwise fall back to a screenshot from
 * get_Screenshot. Twitter and SMS build a text message opened through a VIEW intent, and Copy URL
 * puts perma_link on the clipboard. Each of these five channels is reported through send_ga with
 * its name; Cancel and unknown rows are not reported.
 */
package com.selreza.tuner4sc.android;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

class MainPlayer$20
  implements AdapterView.OnItemClickListener
{
  final MainPlayer player;
  /**
   * The dialog that holds the share options; every branch dismisses it.
   */
  private final Dialog dialog_share;

  MainPlayer$20(MainPlayer player, Dialog dialog)
  {
    this.player = player;
    this.dialog_share = dialog;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The option is matched by the row's visible text, so renaming a label in the list needs the
    // same change here.
    String option = ((TextView)view).getText().toString();
    if (option.equals("Facebook"))
    {
      this.dialog_share.dismiss();
      // Assumes playing_song is set; its song_name becomes the card title.
      ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentTitle(this.player.playing_song.song_name);
      // Only a link starting with http is attached; null or any other value takes the screenshot
      // branch.
      if ((this.player.playing_song.perma_link != null) && (this.player.playing_song.perma_link.startsWith("http")))
      {
        builder.setContentUrl(Uri.parse(this.player.playing_song.perma_link));
        // The image is added to the card only under the same http test; otherwise the card has no
        // image.
        if ((this.player.playing_song.image_url != null) && (this.player.playing_song.image_url.startsWith("http")))
        {
          builder.setImageUrl(Uri.parse(this.player.playing_song.image_url));
        }
        ShareLinkContent linkContent = builder.build();
        ShareDialog shareDialog = new ShareDialog(this.player.getActivity());
        // The dialog is shown only when the SDK reports that it can show link content; the share
        // is still reported below either way.
        if (ShareDialog.canShow(ShareLinkContent.class))
          shareDialog.show(linkContent);
      }
      else
      {
        // No usable link: share a screenshot of the player instead
        Bitmap screenshot = this.player.get_Screenshot();
        SharePhoto photo = new SharePhoto.Builder().setBitmap(screenshot).build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();
        ShareDialog shareDialog = new ShareDialog(this.player.getActivity());
        if (ShareDialog.canShow(ShareLinkContent.class))
          shareDialog.show(photoContent);
      }
      this.player.send_ga("Share", "Facebook", "share");
    }
    else if (option.equals("Facebook messenger"))
    {
      this.dialog_share.dismiss();
      ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentTitle(this.player.playing_song.song_name);
      if ((this.player.playing_song.perma_link != null) && (this.player.playing_song.perma_link.startsWith("http")))
      {
        builder.setContentUrl(Uri.parse(this.player.playing_song.perma_link));
        if ((this.player.playing_song.image_url != null) && (this.player.playing_song.image_url.startsWith("http")))
        {
          builder.setImageUrl(Uri.parse(this.player.playing_song.image_url));
        }
        ShareLinkContent linkContent = builder.build();
        // Messenger gets the same link card or screenshot as Facebook, but through MessageDialog
        // and with no canShow check.
        MessageDialog.show(this.player, linkContent);
      }
      else
      {
        Bitmap screenshot = this.player.get_Screenshot();
        SharePhoto photo = new SharePhoto.Builder().setBitmap(screenshot).build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();
        MessageDialog.show(this.player, photoContent);
      }
      this.player.send_ga("Share", "Facebook messenger", "share");
    }
    else if (option.equals("Twitter"))
    {
      this.dialog_share.dismiss();
      String tweet = "Listening to " + this.player.playing_song.song_name + ", via @sampleplayerapp";
      // The tweet text is URL-encoded into the query, and perma_link is added as url whenever it
      // is not null, without the http test used in the other branches.
      String url = "https://twitter.com/intent/tweet?text=" + Uri.encode(tweet);
      if (this.player.playing_song.perma_link != null)
        url = url + "&url=" + Uri.encode(this.player.playing_song.perma_link);
      this.player.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      this.player.send_ga("Share", "Twitter", "share");
    }
    else if (option.equals("SMS"))
    {
      this.dialog_share.dismiss();
      String link;
      // Without an http link the message keeps an empty gap, for example "Listening to X,  via
      // Tuner".
      if ((this.player.playing_song.perma_link != null) && (this.player.playing_song.perma_link.startsWith("http")))
        link = this.player.playing_song.perma_link;
      else
        link = "";
      String message = "Listening to " + this.player.playing_song.song_name + ", " + link + " via Tuner";
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.putExtra("sms_body", message);
      // This MIME type targets the messaging composer, which receives the text in sms_body.
      intent.setType("vnd.android-dir/mms-sms");
      this.player.startActivity(intent);
      this.player.send_ga("Share", "SMS", "share");
    }
    else if (option.equals("Copy URL"))
    {
      // The clipboard gets perma_link as plain text under a fixed label, followed by a confirming
      // toast.
      this.dialog_share.dismiss();
      ((ClipboardManager)this.player.getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("playing_song.song_name", this.player.playing_song.perma_link));
      Toast.makeText(this.player.getActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
      this.player.send_ga("Share", "Copy URL", "share");
    }
    else if (option.equals("Cancel"))
    {
      // Cancel and any unrecognised row only close the dialog.
      this.dialog_share.dismiss();
    }
    else
    {
      this.dialog_share.dismiss();
    }
  }
}
