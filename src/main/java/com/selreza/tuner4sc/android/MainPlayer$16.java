/*
 * One refresh pass of the player screen, run as a Runnable. It first works out the duration,
 * elapsed and total times from playing_song. It then follows the tuner when the tuner has moved to
 * another playlist, another position or another video. While loading from explore or refreshing,
 * it asks the web player for at most one missing song detail and returns early. Otherwise it
 * updates the elapsed and remaining labels, polls the current time and redraws the circular
 * progress.
 */
package com.selreza.tuner4sc.android;

import android.util.Log;

class MainPlayer$16
  implements Runnable
{
  final MainPlayer player;

  MainPlayer$16(MainPlayer player)
  {
    this.player = player;
  }

  public void run()
  {
    long totalTime;
    String durationText;
    String elapsedText;
    // Without a song or a duration, both labels are blank and totalTime is zero, so remaining is
    // shown as get_Time(0).
    if ((this.player.playing_song == null) || (this.player.playing_song.duration == null))
    {
      totalTime = 0L;
      durationText = "";
      elapsedText = "";
    }
    else
    {
      durationText = SearchAdapter.change_time(this.player.playing_song.duration);
      elapsedText = this.player.get_Time(this.player.elapsed_time);
      totalTime = (long)this.player.get_Time_from_String(durationText);
    }
    // Follow the song the service is playing if it changed elsewhere
    if ((this.player.tuner != null) && (this.player.tuner.current_PlayList != null) && (this.player.current_PL != null) && (!this.player.tuner.current_PlayList.name.equals(this.player.current_PL.name)))
    {
      // The tuner's order indexes the tuner's playlist, which the player takes on
      this.player.current_PL = this.player.tuner.current_PlayList;
      this.player.current_song_order = this.player.tuner.current_PL_order;
      this.player.playing_song = this.player.current_PL.list.get(this.player.current_song_order);
      this.player.set_song_views();
      this.player.setup_drawing();
      if (this.player.tuner.mService.isPlaying())
        this.player.IB_main_play.setImageResource(R.drawable.pause);
    }
    else if ((this.player.tuner != null) && (this.player.tuner.current_PlayList != null) && (this.player.current_PL != null) && (this.player.tuner.current_PlayList.name.equals(this.player.current_PL.name)) && (this.player.tuner.current_PL_order != this.player.current_song_order))
    {
      // Same playlist name but the tuner is at another position: only the order and the song
      // change.
      this.player.current_song_order = this.player.tuner.current_PL_order;
      this.player.playing_song = this.player.current_PL.list.get(this.player.current_song_order);
      this.player.set_song_views();
      this.player.setup_drawing();
      if (this.player.tuner.mService.isPlaying())
        this.player.IB_main_play.setImageResource(R.drawable.pause);
    }
    else if ((this.player.tuner != null) && (this.player.tuner.current_PlayList == null) && (this.player.tuner.playing_song != null) && (this.player.playing_song != null) && (this.player.tuner.playing_song.videoID != null) && (this.player.playing_song.videoID != null) && (!this.player.tuner.playing_song.videoID.equals(this.player.playing_song.videoID)))
    {
      // With no tuner playlist, songs are compared by videoID and the tuner's song is taken over
      // when they differ; a null ID on either side skips this.
      this.player.playing_song = this.player.tuner.playing_song;
      this.player.set_song_views();
      this.player.setup_drawing();
      if (this.player.tuner.mService.isPlaying())
        this.player.IB_main_play.setImageResource(R.drawable.pause);
    }
    // Ask the web player for the first missing song detail, then wait for the answer
    if (((this.player.load_from_explore) || (this.player.refresh)) && (!this.player.request_sent))
    {
      // No song means there is nothing to ask for, so the whole pass ends here and the labels keep
      // their old text.
      if (this.player.playing_song == null)
        return;
      // Details are checked in a fixed order: duration, song name, videoID, then album. Each
      // branch sends one alert request, sets request_sent and returns, so this pass leaves the
      // labels and progress untouched.
      if ((durationText.equals("00:00")) || (this.player.playing_song.duration == null))
      {
        if (this.player.tuner != null)
          this.player.tuner.send_request("javascript:alert('Duration '+player.getDuration())");
        this.player.request_sent = true;
        return;
      }
      else if ((this.player.playing_song.song_name == null) || (this.player.playing_song.song_name.equals("")))
      {
        if (this.player.tuner != null)
          this.player.tuner.send_request("javascript:alert('SongName '+player.getVideoData().title)");
        this.player.request_sent = true;
        return;
      }
      else if (this.player.playing_song.videoID == null)
      {
        if (this.player.tuner != null)
          this.player.tuner.send_request("javascript:alert('VideoID '+player.getVideoData().video_id)");
        this.player.request_sent = true;
        return;
      }
      else if ((this.player.playing_song.album == null) || (this.player.album_name.getText().toString().equals("")))
      {
        // A blank album_name label also counts as missing, even when playing_song.album is set.
        if (this.player.tuner != null)
          this.player.tuner.send_request("javascript:alert('Author '+player.getVideoData().author)");
        this.player.request_sent = true;
        return;
      }
      else if (this.player.not_loaded_image)
      {
        // With every detail present, only the artwork is redrawn, and only while not_loaded_image
        // is set.
        this.player.setup_drawing();
      }
    }
    // When the stored duration is in PT form and does not match durationText after conversion,
    // durationText is rebuilt by parsing and formatting it again; the progress angle below uses
    // the result.
    if ((this.player.playing_song != null) && (this.player.playing_song.duration != null) && (!this.player.get_Time_YT_format(durationText).equals(this.player.playing_song.duration)) && (this.player.playing_song.duration.contains("PT")))
    {
      durationText = this.player.get_Time((long)this.player.get_Time_from_String(SearchAdapter.change_time(this.player.playing_song.duration)));
    }
    // The views are refreshed whenever the shown song name differs from playing_song.song_name.
    if ((this.player.playing_song != null) && (this.player.playing_song.song_name != null) && (this.player.song_name != null) && (!this.player.song_name.getText().toString().equals(this.player.playing_song.song_name)))
    {
      this.player.set_song_views();
      this.player.setup_drawing();
    }
    if (elapsedText.startsWith("561"))
      Log.i("Tuner", "here");
    this.player.song_time_elapsed.setText(elapsedText);
    // Remaining time is clamped at zero: with totalTime 180 and elapsed_time 185 the label shows
    // get_Time(0), not a negative time.
    long remaining = totalTime - this.player.elapsed_time;
    this.player.song_time_remaining.setText(this.player.get_Time(remaining >= 0L ? remaining : 0L));
    if (this.player.tuner != null)
    {
      // The current time is polled on every pass while a tuner is attached.
      this.player.tuner.send_request("javascript:alert('CurrentTime '+player.getCurrentTime())");
      // While elapsed_time is between 0 and 999 and no request is outstanding, one title request
      // is sent and request_sent is set.
      if ((this.player.elapsed_time >= 0L) && (this.player.elapsed_time < 1000L) && (!this.player.request_sent))
      {
        this.player.tuner.send_request("javascript:alert('VideoURL '+player.getVideoData().title)");
        this.player.request_sent = true;
      }
      float total = this.player.get_total_time(durationText);
      // Progress is given in degrees of a circle: elapsed_time at a quarter of total gives 90, and
      // at the full total it gives 360.
      float angle = this.player.elapsed_time / total * 360.0F;
      this.player.draw_progress(angle);
    }
  }
}
