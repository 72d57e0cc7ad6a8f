/*
 * Binds a list of Song objects to search_row views, each showing album, song name, a clock-style
 * duration and a thumbnail. The constructor decodes the launcher bitmaps once. getView reuses
 * recycled rows through a holder kept in the view tag and first shows a small rounded placeholder.
 * It then asks the shared DrawableManager to load the real image: through the content resolver
 * when the URL does not start with "http", otherwise from the network with "t500x500" swapped for
 * "badge". After dispose() clears the activity, getView stops binding rows.
 */
package com.selreza.tuner4sc.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchAdapter extends ArrayAdapter<Song>{
	
	private DrawableManager drw_mgr;
	Activity activity;
	SearchAdapterViewHolder holder;
	ArrayList<Song> songs = new ArrayList<Song>();
	Bitmap default_bitmap;
	Bitmap rounded_default_bitmap;
	Bitmap bitmap_small;
	
	public SearchAdapter(Context context, int resource, ArrayList<Song> songs) {
		super(context, resource, songs);
		this.songs = songs;
		drw_mgr = DrawableManager.getInstance();
		// The context must be an Activity or this cast throws; the activity later supplies the
		// layout inflater and the content resolver.
		activity = (Activity)context;
		default_bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
		// A mutable copy is passed, so default_bitmap itself stays as decoded.
		rounded_default_bitmap = DrawableManager.getRoundedCornerBitmap(default_bitmap.copy(default_bitmap.getConfig(), true), 4);
		bitmap_small = BitmapFactory.decodeResource(activity.getResources(), R.drawable.s_ic_launcher);
	}
	public void dispose(){
		activity = null;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Once dispose() has run, nothing is bound; a null convertView is returned as null.
		if (activity != null){
			
			if (convertView == null){
				convertView = activity.getLayoutInflater().inflate(R.layout.search_row, null);
				holder = new SearchAdapterViewHolder(this);
				holder.img = (ImageView) convertView.findViewById(R.id.search_row_img);
				holder.song_name = (TextView) convertView.findViewById(R.id.search_row_song_name);
				holder.album = (TextView) convertView.findViewById(R.id.search_row_album_name);
				holder.time = (TextView) convertView.findViewById(R.id.search_row_duration);
				convertView.setTag(holder);
			} else {
				holder = (SearchAdapterViewHolder) convertView.getTag();
			}
			
			holder.album.setText(songs.get(position).album);
			holder.song_name.setText(songs.get(position).song_name);
			
			holder.time.setText(change_time(songs.get(position).duration));
			
			// The placeholder is set before any load starts, so a recycled row does not keep the
			// previous song's picture while the new one is fetched.
			holder.img.setImageBitmap(DrawableManager.getRoundedCornerBitmap(bitmap_small, 4));
	
			if (songs.get(position).image_url != null && !songs.get(position).image_url.equals("")){
				holder.img.setTag(songs.get(position).image_url.replace("t500x500", "badge")); 
		
				// A URL that does not start with "http" is treated as local content and read
				// through the activity's content resolver.
				if (songs!=null && songs.get(position)!=null && songs.get(position).image_url!=null
						&&!songs.get(position).image_url.startsWith("http")
						&& drw_mgr!=null && activity!=null && activity.getContentResolver()!=null){
					drw_mgr.fetch_local_DrawableOnThread(activity.getContentResolver(), songs.get(position).image_url, holder.img);
				} else {
					// Any failure while starting the remote fetch is swallowed, and the row keeps
					// the placeholder.
					try {
						drw_mgr.fetchDrawableOnThread(songs.get(position).image_url.replace("t500x500", "badge"), holder.img);
					} catch (Exception e) {}
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * Turns a "PT…H…M…S" duration into clock text. Null gives "00:00". "PT3M25S" becomes "3M25S",
	 * which has no hours, so the result is "03:" plus "25", giving "03:25". "PT1H" is padded to
	 * "1H00M00S", giving "01:00:00". "PT45S" has no M part, so it falls through to the
	 * seconds-only branch and gives "00:45".
	 */
	public static String change_time(String time){
		
		String changed_time = "";
		
		if (time == null){
			changed_time = "00:00";
		} else {
			
			String[] split;
			time = time.replace("PT", "");
			// Missing trailing parts are padded so the H/M/S splits below always find minutes and
			// seconds.
			if (time.endsWith("H")){
				time = time+"00M00S";
			} else if (time.endsWith("M")){
				time = time+"00S";
			} else if (time.contains("H") && time.contains("S")  &&  !time.contains("M")) {
				split = time.split("H");
				time = split[0] +"H"+ "00M" + split[1];		//18H20S  to  18H00M20S
			}
			
			split = time.split("H");

			//CASE 0H
			if (split != null && split.length>1){
				changed_time = changed_time + check_length(split[0]) +":";		//hours
			}
			
			split = split[split.length-1].split("M");

			//CASE 0H0M
			if (split != null && split.length>1){
				changed_time = changed_time + check_length(split[0]) +":";			//minutes
				split = split[split.length-1].split("S");

				if (split != null && split.length>0){
					changed_time = changed_time + check_length(split[0]);			//seconds
				}
			}

			// Nothing matched means only seconds, or a bare number, remained; it is shown as zero
			// minutes.
			if (changed_time.equals("")){
				time = time.replace("S", "");
				changed_time = "00:"+check_length(time);
			}

		}
		
		return changed_time;
	}
	
	/**
	 * Left-pads a one-character string with "0", so "5" becomes "05" and "" becomes "0"; longer
	 * strings are returned unchanged.
	 */
	public static String check_length(String number){
		if (number.length()<2){
			number = "0"+number;
		}
			
		return number;
	}

}
