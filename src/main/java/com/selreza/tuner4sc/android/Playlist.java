/*
 * A named list of songs, stored as a text file in the Tuner4sc/playlist directory of external
 * storage, with the playlist name as the file name. Each song is one line of ",,,"-separated
 * fields: videoID, album, duration, image_url, order, song_name and an optional perma_link. save
 * rewrites the file from the list, and load appends the parsed songs and sorts them by order. The
 * static helpers list, count and delete the files in that directory.
 */
package com.selreza.tuner4sc.android;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Playlist
{
  /**
   * Also the file name under the playlist directory, so save and load depend on it.
   */
  public String name;
  public ArrayList<Song> list;
  
  public Playlist(String name)
  {
    this.name = name;
    
    this.list = new ArrayList<>();
  }
  
  public int get_num_tracks()
  {
    return this.list.size();
  }
  
  public static ArrayList<HashMap<String, String>> get_all_PlayLists()
    throws IOException
  {
    String storagePath = Environment.getExternalStorageDirectory().getPath();
    
    // Write access is required here even though this only reads, and a failure gives a bare
    // IOException.
    if (!Environment.getExternalStorageDirectory().canWrite()) {
      throw new IOException();
    }
    String appDir = storagePath + "/Tuner4sc";
    String playlistDir = appDir + "/playlist/";
    
    File dir = new File(playlistDir);
    if (!dir.exists()) {
      throw new IOException();
    }
    ArrayList<HashMap<String, String>> playlists = new ArrayList<>();
    String[] fileNames = dir.list();
    for (String fileName : fileNames) {
      // "history" is skipped here but is still listed by get_all_PlayLists_names.
      if (!fileName.equals("history"))
      {
        HashMap<String, String> entry = new HashMap<>();
        // Every line counts as a track, including lines load would reject, and an unreadable file
        // counts as 0.
        ArrayList<String> lines = read_fil(playlistDir + fileName);
        entry.put("PL_name", fileName);
        
        // One line gives "1 track", three give "3 tracks", none "0 tracks".
        String tracks = lines.size() + " track" + (lines.size() != 1 ? "s" : "");
        entry.put("PL_num_tracks", tracks);
        
        playlists.add(entry);
      }
    }
    return playlists;
  }
  
  // Writes one line per song, fields separated by ",,,"
  public void save()
    throws IOException
  {
    String storagePath = Environment.getExternalStorageDirectory().getPath();
    
    if (!Environment.getExternalStorageDirectory().canWrite()) {
      throw new IOException();
    }
    String playlistDir = storagePath + "/Tuner4sc" + "/playlist/";
    
    File dir = new File(playlistDir);
    if (!dir.exists()) {
      // The directory is created on the first save.
      dir.mkdirs();
    }
    File file = new File(playlistDir + this.name);
    
    if (!file.exists()) {
      file.createNewFile();
    }
    String separator = System.getProperty("line.separator");
    if (separator == null) {
      throw new IOException();
    }
    // Opening with append false empties the file, so every save rewrites it from scratch.
    FileWriter writer = new FileWriter(file, false);
    
    try {
      for (Song song : this.list) {
        // A song missing any of these six fields is not written, so it is gone after the next
        // load; perma_link alone is optional.
        if ((song != null) && (song.videoID != null) && (song.album != null) && (song.duration != null) && (song.image_url != null) && (song.song_name != null))
        {
          // Line breaks become spaces and carriage returns are dropped, so no field can split a
          // record across lines.
          String line = song.videoID.replace(separator, " ").replace("\r", "")
            + ",,," + song.album.replace(separator, " ").replace("\r", "")
            + ",,," + song.duration.replace(separator, " ").replace("\r", "")
            + ",,," + song.image_url.replace(separator, " ").replace("\r", "")
            + ",,," + song.order
            + ",,," + song.song_name.replace(separator, " ").replace("\r", "");
          if (song.perma_link != null) {
            line = line + ",,," + song.perma_link.replace(separator, " ").replace("\r", "");
          }
          writer.write(line);
          // A plain '\n' ends each record, which readLine in read_fil accepts.
          writer.write('\n');
        }
      }
    } finally {
      // Closed also when a write fails
      writer.close();
    }
  }
  
  public void load()
    throws IOException
  {
    String storagePath = Environment.getExternalStorageDirectory().getPath();
    
    if (!Environment.getExternalStorageDirectory().canRead()) {
      throw new IOException();
    }
    String playlistDir = storagePath + "/Tuner4sc" + "/playlist/";
    
    if (!new File(playlistDir).exists()) {
      throw new IOException();
    }
    File file = new File(playlistDir + this.name);
    
    if (!file.exists()) {
      throw new IOException();
    }
    // Songs are appended, so loading into a non-empty list keeps the songs already there.
    for (String line : read_fil(file.getPath()))
    {
      // split drops trailing empty strings, so an empty song name yields five fields and the line
      // is skipped; "v,,,a,,,d,,,u,,,2,,,n" yields six fields with order 2.
      String[] fields = line.split(",,,");
      if (fields.length >= 6)
      {
        int order = 0;
        try
        {
          order = Integer.parseInt(fields[4]);
        }
        catch (Exception e) {}
        Song song = new Song(order);
        song.videoID = fields[0];
        song.album = fields[1];
        song.duration = fields[2];
        song.image_url = fields[3];
        song.song_name = fields[5];
        // perma_link is read only with exactly seven fields; a line with more keeps its first six
        // and loses the link.
        if (fields.length == 7) {
          song.perma_link = fields[6];
        }
        this.list.add(song);
      }
    }
    // Sorting after all lines are read makes the list follow the stored orders whatever the line
    // order in the file.
    sort();
  }
  
  /**
   * Puts the songs in the order of their order values; songs with equal values keep their places.
   * Example: orders [1, 0] become [0, 1], and [3, 1, 2, 0, 4] become [0, 1, 2, 3, 4].
   */
  private void sort()
  {
    Collections.sort(this.list, new Comparator<Song>()
    {
      public int compare(Song first, Song second)
      {
        return first.order - second.order;
      }
    });
  }
  
  /**
   * Swaps the order values as if each song's order equaled its index: with orders [0, 1, 2],
   * change_order(0, 2) sets them to [2, 1, 0] and the sort reverses the list. An index out of
   * range throws, and nothing is saved to disk.
   */
  public void change_order(int first, int second)
  {
    this.list.get(first).order = second;
    
    this.list.get(second).order = first;
    
    sort();
  }
  
  /**
   * Never throws: on any failure it prints the message and returns the lines read so far, which is
   * empty for a missing file. Text is decoded with the platform default charset.
   */
  private static ArrayList<String> read_fil(String path)
  {
    ArrayList<String> lines = new ArrayList<>();
    DataInputStream dataStream = null;
    try
    {
      FileInputStream fileStream = new FileInputStream(path);
      dataStream = new DataInputStream(fileStream);
      BufferedReader reader = new BufferedReader(new InputStreamReader(dataStream));
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
      dataStream.close();
    }
    catch (Exception e)
    {
      System.err.println("Error: " + e.getMessage());
      try
      {
        // A read that failed part way leaves the stream open
        if (dataStream != null) dataStream.close();
      }
      catch (IOException closing) {}
    }
    return lines;
  }
  
  public static boolean del_PL(String playlistName)
  {
    // True only when storage is writable, the file exists and the delete succeeds; otherwise
    // false, with no exception.
    boolean deleted = false;
    String storagePath = Environment.getExternalStorageDirectory().getPath();
    
    if (Environment.getExternalStorageDirectory().canWrite())
    {
      String appDir = storagePath + "/Tuner4sc";
      String filePath = appDir + "/playlist/" + playlistName;
      
      File file = new File(filePath);
      if (file.exists()) {
        deleted = file.delete();
      }
    }
    return deleted;
  }
  
  public static ArrayList<String> get_all_PlayLists_names()
    throws IOException
  {
    String storagePath = Environment.getExternalStorageDirectory().getPath();
    
    if (!Environment.getExternalStorageDirectory().canWrite()) {
      throw new IOException();
    }
    String appDir = storagePath + "/Tuner4sc";
    String playlistDir = appDir + "/playlist/";
    
    File dir = new File(playlistDir);
    if (!dir.exists()) {
      throw new IOException();
    }
    ArrayList<String> names = new ArrayList<>();
    String[] fileNames = dir.list();
    // Every file name is listed, "history" included, in the unspecified order File.list returns.
    for (String fileName : fileNames) {
      names.add(fileName);
    }
    return names;
  }
}
