/*
 * Plain holder for one track's fields, which callers fill in directly; only order is set by the
 * constructor. duration is the "PT…" text that SearchAdapter.change_time formats.
 */
package com.selreza.tuner4sc.android;

public class Song {
	public String song_name;
	public String album;
	public String artist_name;
	public String perma_link;
	public String duration;
	public String videoID;
	public String image_url;
	public int order;
	public Song(int order){
		this.order = order;
	}
}
