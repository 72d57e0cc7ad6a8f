/*
 * Refreshes the player screen on each tick from the state that MainPlayer shares with its tuner.
 * It first makes the shown song follow the tuner's song: a different playlist, a new position in
 * the same playlist, or a different single song. While loading from explore or refreshing, it asks
 * the web player for the first missing song detail and then stops for that tick. Otherwise it
 * updates the elapsed and remaining labels, asks the web player for the current time and redraws
 * the progress arc.
 */
package com.selreza.tuner4sc.android;

class MainPlayer$29 implements Runnable
{
  final MainPlayer player;
  
  MainPlayer$29(MainPlayer player)
  {
    this.player = player;
  }
  
  public void run()
  {
    // These defaults stay when there is no song or no duration, so the elapsed label is then set
    // to an empty string.
    String duration = "";
    String elapsed = "";
    long total = 0L;
    if ((player.playing_song != null) && (player.playing_song.duration != null))
    {
      duration = SearchAdapter.change_time(player.playing_song.duration);
      elapsed = player.get_Time(player.elapsed_time);
      total = (long) player.get_Time_from_String(duration);
    }
    // Follow the song the service switched to: another playlist, another position, or another single song
    if ((player.tuner != null) && (player.tuner.current_PlayList != null) && (player.current_PL != null) && (!player.tuner.current_PlayList.name.equals(player.current_PL.name)))
    {
      // The tuner's order indexes the tuner's playlist, which the player takes on
      player.current_PL = player.tuner.current_PlayList;
      player.current_song_order = player.tuner.current_PL_order;
      // current_song_order must be a valid index into the new playlist's list, or get throws.
      player.playing_song = player.current_PL.list.get(player.current_song_order);
      player.set_song_views();
      player.setup_drawing();
      // The icon is switched to pause only while the service is playing; otherwise it is left as
      // it is.
      if (player.tuner.mService.isPlaying()) {
        player.IB_main_play.setImageResource(R.drawable.pause);
      }
    }
    else if ((player.tuner != null) && (player.tuner.current_PlayList != null) && (player.current_PL != null) && (player.tuner.current_PlayList.name.equals(player.current_PL.name)) && (player.tuner.current_PL_order != player.current_song_order))
    {
      // Same playlist, different position: only the index and the song move, and the playlist
      // stays.
      player.current_song_order = player.tuner.current_PL_order;
      player.playing_song = player.current_PL.list.get(player.current_song_order);
      player.set_song_views();
      player.setup_drawing();
      if (player.tuner.mService.isPlaying()) {
        player.IB_main_play.setImageResource(R.drawable.pause);
      }
    }
    else if ((player.tuner != null) && (player.tuner.current_PlayList == null) && (player.tuner.playing_song != null) && (player.playing_song != null) && (player.tuner.playing_song.videoID != null) && (player.playing_song.videoID != null) && (!player.tuner.playing_song.videoID.equals(player.playing_song.videoID)))
    {
      // Single-song mode has no tuner playlist, so songs are matched by videoID, and a null id on
      // either side skips this branch.
      player.playing_song = player.tuner.playing_song;
      player.set_song_views();
      player.setup_drawing();
      if (player.tuner.mService.isPlaying()) {
        player.IB_main_play.setImageResource(R.drawable.pause);
      }
    }
    // Ask the web player for the first missing song detail, once
    if (((player.load_from_explore) || (player.refresh)) && (!player.request_sent))
    {
      // Returning here also skips the label and progress update for this tick.
      if (player.playing_song == null) {
        return;
      }
      // Details are checked in a fixed order (duration, name, videoID, album), and each branch
      // sets request_sent and returns, so only one request goes out until request_sent is cleared.
      if ((duration.equals("00:00")) || (player.playing_song.duration == null))
      {
        if (player.tuner != null) {
          player.tuner.send_request("javascript:alert('Duration '+player.getDuration())");
        }
        player.request_sent = true;
        return;
      }
      if ((player.playing_song.song_name == null) || (player.playing_song.song_name.equals("")))
      {
        if (player.tuner != null) {
          player.tuner.send_request("javascript:alert('SongName '+player.getVideoData().title)");
        }
        player.request_sent = true;
        return;
      }
      if (player.playing_song.videoID == null)
      {
        if (player.tuner != null) {
          player.tuner.send_request("javascript:alert('VideoID '+player.getVideoData().video_id)");
        }
        player.request_sent = true;
        return;
      }
      // An album that exists but shows as an empty view still counts as missing.
      if ((player.playing_song.album == null) || (player.album_name.getText().toString().equals("")))
      {
        if (player.tuner != null) {
          player.tuner.send_request("javascript:alert('Author '+player.getVideoData().author)");
        }
        player.request_sent = true;
        return;
      }
      // This is reached only when every detail is present, and it retries the artwork while it has
      // not loaded.
      if (player.not_loaded_image) {
        player.setup_drawing();
      }
    }
    // A stored duration containing "PT" that differs from the reformatted text is parsed again,
    // and the result is used for the progress total below.
    if ((player.playing_song != null) && (player.playing_song.duration != null) && (!player.get_Time_YT_format(duration).equals(player.playing_song.duration)) && (player.playing_song.duration.contains("PT"))) {
      duration = player.get_Time((long) player.get_Time_from_String(SearchAdapter.change_time(player.playing_song.duration)));
    }
    // The views are rebuilt whenever the shown title no longer matches the song's name.
    if ((player.playing_song != null) && (player.playing_song.song_name != null) && (player.song_name != null) && (!player.song_name.getText().toString().equals(player.playing_song.song_name)))
    {
      player.set_song_views();
      player.setup_drawing();
    }
    player.song_time_elapsed.setText(elapsed);
    // Remaining time is clamped at zero, so an elapsed value past the total shows zero instead of
    // a negative time.
    player.song_time_remaining.setText(player.get_Time(total - player.elapsed_time >= 0L ? total - player.elapsed_time : 0L));
    if (player.tuner != null)
    {
      // The current time is requested on every tick that has a tuner.
      player.tuner.send_request("javascript:alert('CurrentTime '+player.getCurrentTime())");
      // This fires only near the start of playback and only when no other request is pending.
      if ((player.elapsed_time >= 0L) && (player.elapsed_time < 1000L) && (!player.request_sent))
      {
        player.tuner.send_request("javascript:alert('VideoURL '+player.getVideoData().title)");
        player.request_sent = true;
      }
      float totalTime = player.get_total_time(duration);
      // A long divided by a float gives a float, so an elapsed value that is half of totalTime
      // gives an angle of 180.
      float angle = player.elapsed_time / totalTime * 360.0F;
      player.draw_progress(angle);
    }
  }
}
