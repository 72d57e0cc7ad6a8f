/*
 * A full-screen dialog fragment that shows one of four views, chosen by flags set before its view
 * is built. With own_list_mode it only shows a Wi-Fi warning toast; with local_mode it lists the
 * device's music from MediaStore; with history_mode it lists the "history" playlist; otherwise it
 * lists the saved playlists. A playlist row opens a Play/View/Cancel dialog. Play loads the
 * playlist, get_image fetches the first track's cached cover off the UI thread, and the blurred
 * cover and the playlist go to the host Tuner activity. A song row opens track options, which
 * either play the song or add it to an existing or new playlist through Add_song_to_PlayList. The
 * Edit button swaps lv_lists for the drag-sort lv_lists_edit and back, with edit_Mode and
 * PL_loaded as shared state; analytics go out only while the "Allowing_Usage" preference is true.
 */
package com.selreza.tuner4sc.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobeta.android.dslv.DragSortListView;
import com.selreza.tuner4sc.android.MyApplication.TrackerName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class PlayListFragment extends DialogFragment 
{
	/**
	 * Host activity, set in onAttach and cleared in onDetach and dispose; several callbacks check
	 * it for null before calling back into it.
	 */
	Tuner activity;
	Button btn_edit;
	
	/**
	 * logo is decoded in onCreateView; b_default is its rounded copy, which get_image sends when
	 * no cover image is found.
	 */
	Bitmap logo = null;
	Bitmap b_default = null;
	/**
	 * Static, so every instance of this fragment shares one RenderScript context, created on the
	 * first onCreateView.
	 */
	private static RenderScript rs;
	/**
	 * Radius in pixels for ScriptIntrinsicBlur, which accepts values up to 25.
	 */
	private final float BLUR_RADIUS = 16f;
	
	/**
	 * These mode flags are read only in onStart and onCreateView, so they must be set before the
	 * fragment's view is created.
	 */
	public boolean history_mode = false;
	public boolean own_list_mode = false;
	public boolean local_mode = false;
	
	SearchAdapter lv_lists_adap;
	
	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

	private Button btn_close;
	/**
	 * Read from the "settings" preferences in onCreate, defaulting to false; every analytics call
	 * in this class checks it first.
	 */
	private boolean usage_allowed = false;
	ListView lv_lists; 
	DragSortListView lv_lists_edit;
	InputMethodManager imm;
	/**
	 * Holds the "settings" preferences after onCreate and the "my_prefs" preferences after
	 * onCreateView.
	 */
	SharedPreferences prefs;
	String mEmail;
	
	/**
	 * Either "PL" (playlist list shown) or "Songs" (playlist edit list shown); only edit_PLs tests
	 * it.
	 */
	String edit_Mode;
	/**
	 * The playlist currently shown or edited. It is replaced by init_local, init_Song_view and the
	 * Play option, and read by the song edit listeners.
	 */
	Playlist PL_loaded;
	DrawableManager drw_mgr;
	
	@Override
	public void onAttach(Activity act)
	{
		// The cast fails with ClassCastException unless the host activity is a Tuner.
		activity = (Tuner)act;
		super.onAttach(act);
	}
		
	public PlayListFragment()
	{}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Sends a screen view named after this class, then one event for each mode flag that is
		// set.
		if(usage_allowed){
			Tracker mTracker = ((MyApplication) getActivity().getApplication()).getTracker(
				    TrackerName.APP_TRACKER);
			// Set screen name.
			mTracker.setScreenName(this.getClass().getSimpleName());

			// Send a screen view.
			mTracker.send(new HitBuilders.AppViewBuilder().build());
			if(history_mode){
				send_ga("Playlist mode", "history_mode", String.valueOf(history_mode));
			}
			if(own_list_mode){
				send_ga("Playlist mode", "own_list_mode", String.valueOf(own_list_mode));
			}
		}
	}
		
	/**
	 * Sends one analytics event with p1 as category, p2 as action and p3 as label.
	 */
	private void send_ga(String p1,String p2, String p3){
		if(usage_allowed){

			Tracker mTracker = ((MyApplication) getActivity().getApplication()).getTracker(
				    TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.EventBuilder().setCategory(p1).setAction(p2)
					.setLabel(p3).build());
		}
	}
	
	/**
	 * Drops the activity reference and releases the song adapter; an exception from the release is
	 * reported and swallowed.
	 */
	public void dispose()
	{
		activity = null;
		try{
			if(lv_lists_adap != null)  lv_lists_adap.dispose();
		}catch(Exception e){
			this.pst_exception(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports only the exception message. It calls getActivity(), so it needs the fragment to be
	 * attached.
	 */
	final void pst_exception(Exception e){
		if(usage_allowed){
			Tracker mTracker = ((MyApplication) getActivity().getApplication()).getTracker(
				    TrackerName.APP_TRACKER);
			mTracker.send(new HitBuilders.ExceptionBuilder()
		    	.setDescription(e.getMessage()).build());
		}
	}
	
	@Override
	public void onDetach()
	{
		activity = null;
		super.onDetach();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// setStyle has to run before the dialog is created, so it is called here rather than
		// later.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		prefs = this.getActivity().getSharedPreferences(
			        "settings", Context.MODE_PRIVATE);
		usage_allowed = prefs.getBoolean("Allowing_Usage", false);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) 
	{
	    // Inflate the layout for this fragment
	    View v = inflater.inflate(R.layout.fragment_playlist, null);
	    prefs = this.getActivity().getSharedPreferences(
		        "my_prefs", Context.MODE_PRIVATE);
	    
	    // Each new view starts in playlist-list mode with no playlist loaded.
	    edit_Mode = "PL";
	    PL_loaded = null;
	    
	    btn_close = (Button)v.findViewById(R.id.btn_PL_close);
	    btn_edit = (Button)v.findViewById(R.id.btn_PL_edit);
	    lv_lists = (ListView)v.findViewById(R.id.lv_library);
	    lv_lists_edit = (DragSortListView)v.findViewById(R.id.lv_PL_lists_edit);
	    drw_mgr = DrawableManager.getInstance();
	    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    logo = BitmapFactory.decodeResource(
                activity.getResources(), 
                R.drawable.n8ive_logo_circle_dim);
	    // Copied as mutable before rounding, leaving the decoded logo untouched. This is the fallback
	    // background when no cover image is cached.
	    b_default = DrawableManager.getRoundedCornerBitmap(logo.copy(logo.getConfig(), true), 4);
	    // One context serves every library view.
	    if(rs == null) rs = RenderScript.create(getActivity());
	    
	    btn_close.setOnClickListener(btn_close_listener);
	    // Only one of the three init paths runs; own_list_mode builds no list at all.
	    if(own_list_mode){
	    	SharedPreferences settings = getActivity().getSharedPreferences("settings",
	    			Context.MODE_PRIVATE);
	    	// The toast appears only when the wifi_only setting is true and the activity reports
	    	// no Wi-Fi.
	    	if(settings.contains("wifi_only") && settings.getBoolean("wifi_only", false) &&
	    			!activity.get_wifi_state()){
	  			Toast.makeText(getActivity(), "Wi-Fi only mode selected, please connect to Wi-Fi", 
	  					Toast.LENGTH_SHORT).show();
	  		}
	    	
	    }else{
	    	if(local_mode){
		    	btn_edit.setVisibility(View.INVISIBLE);
		    	init_local();
		    }else{
		    	if(!history_mode){
			    	init_PL_view();
			    }else{
			    	init_Song_view("history");
			    	btn_edit.setVisibility(View.INVISIBLE);
			    }
		    }
	    }
	    
	    return v;
	}

	/**
	 * Fills lv_lists with every saved playlist. On an IOException LIST stays empty, so the list
	 * shows no rows.
	 */
	final void init_PL_view(){
		
		ArrayList<HashMap<String, String>> LIST = new ArrayList<HashMap<String,String>>();
		try {
			LIST = Playlist.get_all_PlayLists();
		} catch (IOException e) {
			pst_exception(e);
			e.printStackTrace();
		}
		
		SimpleAdapter adap = new SimpleAdapter(getActivity(),
				LIST,
	        	android.R.layout.two_line_list_item,
	            new String[] { "PL_name", "PL_num_tracks" }, 
	            new int[] { android.R.id.text1 , android.R.id.text2 })
		{
	        	@SuppressWarnings("unchecked")
	        	@Override 
    	        public View getView(int position, View convertView, ViewGroup parent) 
    	        {
    	        	if(convertView==null)
    				{    	        		
    	        		LayoutInflater mInflater = LayoutInflater.from(getActivity());
    	        		convertView = mInflater.inflate(R.layout.list_view, parent, false);	       		
    				}
    	        	
    	        	// A Song is used only as a holder here: song_name carries the playlist name
    	        	// and artist_name its track count.
    	        	Song current = new Song(position);
    	        	HashMap<String, String> fields = (HashMap<String, String>) getItem(position);
    	        	if(fields != null){
    	        		current.song_name = fields.get("PL_name");
    	        		current.artist_name = fields.get("PL_num_tracks");
    	        	}
    	        	
    	        	TextView t1 = (TextView)convertView.findViewById(R.id.lv_line1);
    	        	TextView t2 = (TextView)convertView.findViewById(R.id.lv_line2);
    	        	
    	        	t1.setText(current.song_name);
                    t2.setText(current.artist_name);
                    
                    ImageView iv = (ImageView)convertView.findViewById(R.id.lv_thumb);
        	        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	        // Every playlist row shows the same logo; no cover is loaded for this list.
        	        iv.setImageResource(R.drawable.n8ive_logo_circle_dim);
        	        
                    return convertView;
    	        }
			};
				
		lv_lists.setAdapter(adap);
		lv_lists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row's "PL_name" value picks the playlist that the options dialog
				// acts on.
				show_PL_Play_dialog(((HashMap<String, String>) parent.getItemAtPosition(position)).get("PL_name"));
			}
		});
		lv_lists_edit.setVisibility(View.GONE);
		lv_lists.setVisibility(View.VISIBLE);
		// Rebinding edit_PLs here matters because edit_PLs swaps in a Done listener, and Done
		// calls this method to switch back.
		btn_edit.setOnClickListener(edit_PLs);
	}
	
	//-----------------------------------------------------------------------------------------
	//---	OnClickListener for PlayList EDIT BUTTON
	//---	will switch the playlists view to edit mode
	//-----------------------------------------------------------------------------------------
	private View.OnClickListener edit_PLs = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			try {
				// Only acts in "PL" mode; after the switch the button carries the Done listener
				// instead of this one.
				if(edit_Mode.equals("PL")){
					init_LV_edit();
					btn_edit.setText("Done");
					edit_Mode = "Songs";
					// Done restores "PL" mode, redraws the playlist list (which re-attaches
					// edit_PLs) and resets the label.
					btn_edit.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							edit_Mode = "PL";
							init_PL_view();
							btn_edit.setText("Edit");
						}
					});
				}
				
			} catch (IOException e) {
				Toast.makeText(getActivity(), "Unable to read playlist data. Please try again", 
						Toast.LENGTH_LONG).show();
				pst_exception(e);
				e.printStackTrace();
			}
		}
	};
	
	//-----------------------------------------------------------------------------------------
	//---	OnClickListener for CLOSE BUTTON in LIST ACTIVITY
	//---	Will close the Playlist window
	//-----------------------------------------------------------------------------------------
	View.OnClickListener btn_close_listener = new View.OnClickListener()
	{
		@Override
	    public void onClick(View v) 

	    {
	        // Asks the host to close this window; a click after detach does nothing.
	        if(activity != null){
	        	activity.PlayListClosed();
	        }
	    }
	};
	
	//init PlayLists list for edit mode
	@SuppressWarnings("deprecation")
	protected void init_LV_edit() throws IOException
	{
		// "history" is removed, so it can't be deleted from this list.
		ArrayList<String> list_edit = Playlist.get_all_PlayLists_names();
		if(list_edit.contains("history")){
			list_edit.remove("history");
		}
		
		final String[] from = new String[]{"name", "remove", "move", "delete"};
		final int[] to = new int[]{R.id.lv_PL_track_name, R.id.remove_track,
				R.id.move_track,  R.id.lv_PL_delete_PL};
		// CursorAdapter needs a column named "_id", so each row gets its index there.
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name", "remove", 
				"move", "delete"});
		
		for(int i = 0; i < list_edit.size(); i++){
			// Each row stores the name twice. "name" fills the text view, and "delete" lets the
			// binder read which playlist the delete control belongs to.
			cursor.newRow().add(i).add(list_edit.get(i)).add("remove_button").add("move_handle").
				add(list_edit.get(i));
		}
		
		MyPlayListAdapter adapter = new MyPlayListAdapter(getActivity(),
				R.layout.playlist_entry, cursor, from, to, 0);
		// A row's delete control deletes the playlist it is bound to, then the list is redrawn.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor c, int column) {
				// Returning false for other views leaves them to SimpleCursorAdapter's default
				// binding.
				if(view.getId() != R.id.lv_PL_delete_PL){
					return false;
				}
				final String name = c.getString(column);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A failed delete only shows a toast; the list is rebuilt either way.
						if(!Playlist.del_PL(name)){
							Toast.makeText(getActivity(), "Unable to delete Playlist " + name, 
									Toast.LENGTH_SHORT).show();
						}
						try {
							// Rebuilds the whole edit list from storage with a fresh cursor.
							init_LV_edit();
						} catch (IOException e) {
							Toast.makeText(getActivity(), "Unable to read playlist data. Please try again", 
									Toast.LENGTH_LONG).show();
							pst_exception(e);
							e.printStackTrace();
						}
					}
				});
				return true;
			}
		});
		
		lv_lists_edit.setAdapter(adapter);			
		// Playlists are not reordered or removed here, only deleted.
		lv_lists_edit.setDropListener(null);
		lv_lists_edit.setRemoveListener(null);
		lv_lists.setVisibility(View.GONE);
		lv_lists_edit.setVisibility(View.VISIBLE);
	}
	
	//init Songs List for edit mode
	@SuppressWarnings("deprecation")
	protected void init_Songs_edit() throws IOException
	{
		// Without a loaded playlist there is nothing to edit; edit_songs catches this exception
		// and shows a loading error.
		if(PL_loaded == null){
			throw new IOException();
		}
		
		ArrayList<String> list_edit = new ArrayList<String>();
		for(Song item: PL_loaded.list){
			list_edit.add(item.song_name);
		}
		
		final String[] from = new String[]{"name", "remove", "move", "delete"};
		final int[] to = new int[]{R.id.lv_PL_track_name, R.id.remove_track,
				R.id.move_track,  R.id.lv_PL_delete_PL};
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name", "remove", 
				"move", "delete"});
		
		for(int i = 0; i < list_edit.size(); i++){
			cursor.newRow().add(i).add(list_edit.get(i)).add("remove_button").add("move_handle").
				add(list_edit.get(i));
		}
		
		MyPlayListAdapter adapter = new MyPlayListAdapter(getActivity(),
				R.layout.playlist_entry, cursor, from, to, 0);
		
		lv_lists_edit.setAdapter(adapter);			
		// A song dragged by its handle swaps places with the row it is dropped on.
		lv_lists_edit.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				PL_loaded.change_order(from, to);
				save_Songs_edit();
			}
		});
		lv_lists_edit.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				// After the removal the order fields are renumbered to stay contiguous: removing
				// index 1 from orders 0,1,2 leaves two songs numbered 0 and 1.
				PL_loaded.list.remove(which);
				for(int i = 0; i < PL_loaded.list.size(); i++){
					PL_loaded.list.get(i).order = i;
				}
				save_Songs_edit();
			}
		});
		lv_lists.setVisibility(View.GONE);
		lv_lists_edit.setVisibility(View.VISIBLE);
	}
	
	//saves the edited playlist and redraws its edit list
	final void save_Songs_edit(){
		try {
			PL_loaded.save();
			init_Songs_edit();
		} catch (IOException e) {
			Toast.makeText(getActivity(), "Unable to save Playlist", 
					Toast.LENGTH_LONG).show();
			pst_exception(e);
			e.printStackTrace();
		}
	}
	
	//Adapter for the edit list rows (name, remove button, move handle, delete)
	class MyPlayListAdapter extends SimpleCursorAdapter
	{
		MyPlayListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
		{
			super(context, layout, c, from, to, flags);
		}
	}
	
	/**
	 * Builds an in-memory playlist named "local" from the device's music files. Nothing here saves
	 * it.
	 */
	protected void init_local()
	{
		PL_loaded = new Playlist("local");
		
		ContentResolver mContentResolver = getActivity().getContentResolver();

        String[] proj = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.IS_MUSIC,
                MediaStore.Audio.Media.ALBUM_ID                 
                };

	     // Base URI of the audio files on external storage.
         Uri music = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

         // Make the query.
         String where = MediaStore.Audio.Media.IS_MUSIC + "!= 0"; // filter only music files
         // Queries only rows whose IS_MUSIC is nonzero, sorted by title ascending.
         Cursor music_cursor = mContentResolver.query(music,
                        proj, // Which columns to return
                        where,       // Which rows to return (music only)
                        null,       // Selection arguments (none)
                        MediaStore.Audio.Media.TITLE + " ASC"        // Ordering
                         );

         // A null or empty cursor leaves PL_loaded with an empty list, and the list view shows no
         // rows.
         if (music_cursor != null) {
        	 if(music_cursor.getCount() > 0){
        	 int i = 0;
	             while (music_cursor.moveToNext()) {
	            	 Song item = new Song(i);
	                 // albumID stays null when the column can't be read.
	                 Long albumID = null;
	                 try{
	                 albumID = music_cursor.getLong(music_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
	                 }catch(Exception e){
	                	 // no album id, the track gets no image
	                 }
	                 
	                 item.album = music_cursor.getString(music_cursor.getColumnIndex
	                		 (MediaStore.Audio.Media.ALBUM));
	                 
	                 // The duration string is parsed as milliseconds and formatted by get_Time. A
	                 // null or non-numeric value throws NumberFormatException, which is reported
	                 // and replaced with "PT1H".
	                 try{item.duration = this.get_Time(Long.valueOf(music_cursor.getString(music_cursor.getColumnIndex
	                		 (MediaStore.Audio.Media.DURATION))));
	                 }catch(NumberFormatException e){
		 					pst_exception(e);
		 					send_ga("Error", "converting Time",music_cursor.getString(music_cursor.getColumnIndex
			                		 (MediaStore.Audio.Media.DURATION)));
		 					item.duration = "PT1H";
		 				}
	                 item.order = i;
	                 // The row's display name (file name) becomes song_name; the file path from
	                 // DATA is kept in videoID.
	                 item.song_name = music_cursor.getString(music_cursor.getColumnIndex
	                		 (MediaStore.Audio.Media.DISPLAY_NAME));
	                 item.videoID = music_cursor.getString(music_cursor.getColumnIndex
	                		 (MediaStore.Audio.Media.DATA));
	                 if(albumID != null){
	                	 // image_url carries the album id as text. Tracks without one keep a null
	                	 // image_url, which Add_song_to_PlayList rejects.
	                	 item.image_url = String.valueOf(albumID);
	                 }
	                 
	                 PL_loaded.list.add(item);
	                 i++;
	                 
	             }
	             }
             music_cursor.close();
         }
         
         lv_lists_edit.setVisibility(View.GONE);
		 lv_lists.setVisibility(View.VISIBLE);
         
			lv_lists_adap = 
         		new SearchAdapter(this.getActivity(), R.layout.lv_search_entry_item, PL_loaded.list);
			 lv_lists.setAdapter(lv_lists_adap);
			 lv_lists.setOnItemClickListener(song_clicked);
			 // Both scroll callbacks are empty; setting this listener replaces any earlier one.
			 lv_lists.setOnScrollListener(new AbsListView.OnScrollListener() {
						
						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
						}
						
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
						}
					});
		 btn_edit.setText("Edit");
		 // Edit on this list opens the song edit list for the "local" playlist.
		 btn_edit.setOnClickListener(edit_songs);
	}
	
	//formats a duration in milliseconds as "PT..H..M..S"
	private String get_Time(long dur) {
        
        // Works with integer division. For dur 3725000: Seconds 3725, Minutes 62, Hours 1, M
        // 62%60=2, S 3725%60=5, giving "PT1H2M5S".
        long Seconds = dur / 1000;

        // calculate minutes
        long Minutes = Seconds / 60;

        // calculate hours
        long Hours = Minutes / 60;
       
        /// add hours
        String H_str = "";
        String Time_result = "PT";
        // The hour part is added only when nonzero. For 45000 ms the result is "PT45S", and for 0
        // ms it is just "PT".
        if (Hours != 0) {
        	H_str += (Hours + "H");
        }
                
        // add minutes
        long M = Minutes;
        // Below 60 minutes M equals Minutes, so the branch gives the same value as the modulo
        // would.
        if (Minutes >= 60) {
                M = Minutes % 60;
        }
        
        // add seconds
        long S = Seconds;
        if (Seconds >= 60) {
                S = Seconds % 60;
        }
        
        String M_str = M + "M";
        String S_str = S + "S";
        
        if(H_str.equals("0H")){
        	Time_result += "";
        }else{
        	Time_result += H_str;
        }
        
        if(M_str.equals("0M")){
        	Time_result += "";
        }else{
        	Time_result += M_str;
        }
        
        // Zero minutes or zero seconds are left out, so 3600000 ms gives "PT1H".
        if(S_str.equals("0S")){
        	Time_result += "";
        }else{
        	Time_result += S_str;
        }
        
        return Time_result;
      
	}
	
	/**
	 * Loads the named playlist from storage and shows its songs. On any failure the previously
	 * shown views stay as they were.
	 */
	protected void init_Song_view(String listname) {
		PL_loaded = new Playlist(listname);

		try {
			PL_loaded.load();
			
			lv_lists_edit.setVisibility(View.GONE);
			 lv_lists.setVisibility(View.VISIBLE);
			
			 lv_lists_adap = 
	        		new SearchAdapter(this.getActivity(), R.layout.lv_search_entry_item, PL_loaded.list);
				 lv_lists.setAdapter(lv_lists_adap);
				 lv_lists.setOnItemClickListener(song_clicked);
				 lv_lists.setOnScrollListener(new AbsListView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(AbsListView view,
									int scrollState) {
							}
							
							@Override
							public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
							}
						});
			 btn_edit.setText("Edit");
			 btn_edit.setOnClickListener(edit_songs);
			 
        } catch (Exception e) {
                if (listname != null){
                	// A missing or unreadable "history" playlist is reported to analytics only,
                	// with no toast.
                	if(!listname.equals("history")){
                		Toast.makeText(getActivity(), "Unable to load Playlist " + listname, 
                			Toast.LENGTH_SHORT).show();
                	}
                }
                
                pst_exception(e);
                e.printStackTrace();
        }
	}
	
	private View.OnClickListener edit_songs = new View.OnClickListener()
	{
		
		// Fails with IOException when PL_loaded is null, which gives the loading-error toast
		// below.
		public void onClick(View v) 			
		{
			try{
				// Opens the song edit list for PL_loaded, and Done returns to its song view.
				init_Songs_edit();
				btn_edit.setText("Done");
				btn_edit.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Done reloads PL_loaded from storage by name, which shows the saved edits
						// and puts edit_songs back on the button.
						init_Song_view(PL_loaded.name);
					}
				});
			}catch(IOException e){
				pst_exception(e);
				e.printStackTrace();
				Toast.makeText(getActivity(), "Loading error. Please try again", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	//a song row opens its track options
	AdapterView.OnItemClickListener song_clicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The cast holds because both song lists use a SearchAdapter built on a list of Song.
			show_track_options((Song) parent.getItemAtPosition(position));
		}
	};
	
	//from SongsListView - Dialog (choose listener - track options or add to)
	protected void show_track_options (Song song){
		// Three options in fixed order: 0 plays the song, 1 opens playlist selection, and any
		// other position only closes the dialog.
		Dialog d = new Dialog(getActivity());
		d.setContentView(R.layout.list_view_dialog);
		d.setTitle("Track options");
		d.setCancelable(true);
		ListView options = (ListView)d.findViewById(R.id.LV_options);
		ArrayList<String> elements = new ArrayList<String>();
		elements.add("Play");
		elements.add("Add to Playlist");
		elements.add("Cancel");
		options.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, elements));
		
		options.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) 
			{
		        if(position == 0)//play
		        {
		        	d.dismiss();
		        	// Hands the song to the host activity to play.
		        	activity.play_song(song);
		        }else if(position == 1)
		        {
		        	d.dismiss();
		        	show_PL_selection_dialog(song);
		        }else
		        {
		        	d.dismiss();
		        }

			}
		});
		
		d.show();

	}
	
	//from Tracks listView when adding to Playlist
	//will show Dialog listener
	protected void show_PL_selection_dialog(final Song song)
	{
		// If the dialog can't be created, for example when there is no activity, the method
		// returns without showing anything.
		Dialog d=null;
		try{
		d = new Dialog(getActivity());
		}catch(Exception e){
			return;
		}
		d.setContentView(R.layout.list_view_dialog);
		d.setTitle("Add track to playlist");
		d.setCancelable(true);
		ListView options = (ListView)d.findViewById(R.id.LV_options);
		ArrayList<String> PL_list = null;
		try {
			PL_list = Playlist.get_all_PlayLists_names();
		} catch (IOException e1) {
			pst_exception(e1);
		}
		// An unreadable playlist store is treated as empty, so the dialog still offers "New
		// Playlist" and "Cancel".
		if(PL_list == null){
			PL_list = new ArrayList<String>();
		}
		if(PL_list.contains("history")){
			PL_list.remove("history");
		}
		// "New Playlist" is always first and "Cancel" last. Saved names [history, Rock] become
		// [New Playlist, Rock, Cancel].
		PL_list.add(0, "New Playlist");
		PL_list.add("Cancel");
		options.setAdapter(new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_list_item_1, PL_list));
		final Dialog dialog = d;
		
		options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   		 @Override
   		   public void onItemClick(AdapterView<?> parent, View view,
   		     int position, long id) {
         if (position == 0)
        		 {
        	 	dialog.dismiss();
			show_new_PL_dialog(song);
        }
        else
        {
   		     	// The target playlist is identified by the text of the clicked row.
   		     	String name = ((TextView) view).getText().toString();
   		     
   		        if (!name.equals("Cancel")){
   		        	
   		        	Add_song_to_PlayList(song,name);
   		        	dialog.dismiss();
   		        }
   		        else
   		        {
   		        	dialog.dismiss();
   		        }
        }	
				
   }
});
		
		d.show();

	}
	
	protected void show_new_PL_dialog(final Song song)
	{
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.dlg_newpl);
		dialog.setCancelable(true);
		
		 Button btn = (Button)dialog.findViewById(R.id.btn_add_PL);
		 final EditText et_new_PL_name = (EditText)dialog.findViewById(R.id.et_new_playlist_name);
		 et_new_PL_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
		 btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// A whitespace-only name is rejected, but a non-empty name is stored
					// untrimmed.
					if(et_new_PL_name.getText().toString().trim().equals("")){
						Toast.makeText(getActivity(), "Playlist name can't be empty !", 
								Toast.LENGTH_LONG).show();
						return;
					}
					Add_song_to_PlayList(song,et_new_PL_name.getText().toString());
					imm.hideSoftInputFromWindow(et_new_PL_name.getWindowToken(), 0);
					dialog.dismiss();
				
			}
		});
		 
		 et_new_PL_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // The keyboard's Done action runs the same checks and steps as the Add button.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	               
	            	if(et_new_PL_name.getText().toString().trim().equals("")){
						Toast.makeText(getActivity(), "Playlist name can't be empty !", 
								Toast.LENGTH_LONG).show();
						return false;
					}
	            	
            		Add_song_to_PlayList(song,et_new_PL_name.getText().toString());
            		imm.hideSoftInputFromWindow(et_new_PL_name.getWindowToken(), 0);
            		dialog.dismiss();
            		
	            
	            }
	            return handled;
	        }
	    });		 
		 dialog.show();
	}
	
	final void Add_song_to_PlayList(Song song, String PL_Name){
		// A song missing a name, image_url or duration is dropped without any message, for example
		// a local track that has no album id.
		if(song.song_name == null || song.image_url == null || song.duration == null){
			return;
		}
		
		Playlist NEW_PL = new Playlist(PL_Name);
		try {
			// A load failure is reported, and the method carries on with whatever NEW_PL.list
			// holds; the save below writes it under PL_Name.
			NEW_PL.load();
		} catch (IOException e) {
			pst_exception(e);
		}
		ArrayList<String> list = new ArrayList<String>();
		for(Song entry: NEW_PL.list){
			list.add(entry.song_name);
		}
		
		// Duplicates are found by song_name alone.
		if(list.contains(song.song_name)){
			// In "history" a repeat play moves the entry to the front and replaces the stored Song
			// with song. If it is already first, the stored copy is kept.
			if(PL_Name.equals("history")){
				// move the song to the top of the history
				for(int i = 0; i<NEW_PL.list.size(); i++){
					Song se = NEW_PL.list.get(i);
        			if(se.song_name.equals(song.song_name)){
                        // The for loop stops at the first name match. A match at index 0 leaves
                        // the list unchanged.
                        if(i != 0){
                        	NEW_PL.list.remove(i);
                        	NEW_PL.list.add(0, song);
                        }
                        break;
            		}
				}
			}else{
				Toast.makeText(getActivity(), "Song already in Playlist", 
						Toast.LENGTH_LONG).show();
			}
		}else{
			// New songs go to the front. Adding C to [A, B] gives [C, A, B].
			song.order = 0;
			NEW_PL.list.add(0, song);
		}
		
		// Renumbers every entry to its index, so [C, A, B] gets orders 0, 1, 2; this also runs
		// when a duplicate was rejected.
		for(int i = 0; i < NEW_PL.list.size(); i++){
			NEW_PL.list.get(i).order = i;
		}
		
		try {
			NEW_PL.save();
		} catch (IOException e) {
			Toast.makeText(getActivity(), "Unable to save Playlist", 
					Toast.LENGTH_LONG).show();
			pst_exception(e);
			e.printStackTrace();
		}
	}
	
	//listener for simpleAdapter when selecting PlayList name. From selecting PL.
	//this listener will create a Dialog and show options for given PL (play or view)
	protected void show_PL_Play_dialog(final String str)
	{
		Dialog d = new Dialog(getActivity());
		d.setContentView(R.layout.list_view_dialog);
		d.setTitle("Playlist options");
		d.setCancelable(true);
		ListView lv = (ListView)d.findViewById(R.id.LV_options);
		ArrayList<String> options = new ArrayList<String>();
		
		options.add("Play");
		options.add("View");
		options.add("Cancel");
		
		lv.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, options));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   		 @Override
	   		   public void onItemClick(AdapterView<?> parent, View view,
	   		     int position, long id) {
	   		        if (position == 0)//play
	        		 {
	        			d.dismiss();
	        			
	        			// Play replaces PL_loaded with the chosen playlist; a load failure shows a
	        			// toast and stops here.
	        			PL_loaded = new Playlist(str);
	        			
	        			try {
	        				PL_loaded.load();
	        			} catch (IOException e) 
	        			{
	        				Toast.makeText(getActivity(), "Unable to load Playlist " + str, 
	        						Toast.LENGTH_SHORT).show();
	        				e.printStackTrace();
	        				pst_exception(e);
	        				return;
	        			}
	        			if(PL_loaded != null){
	        				if(PL_loaded.list != null){
	        					if(PL_loaded.list.size() > 0){
	        			// The first track's image_url is the cache key for the cover. An empty
	        			// playlist starts no task, so the host receives nothing.
	        			new get_image().execute(PL_loaded.list.get(0).image_url, PL_loaded);	
	        					}
	        				}
	        				
	        			}
	        		 
	        		 }else if(position == 1){
	        			 d.dismiss();
	        			 // View shows the playlist's songs inside this fragment instead of playing
	        			 // them.
	        			 init_Song_view(str);
	        		 }else 
	        		 {
	        			 // Both branches only close the dialog.
	        			 if(((TextView) view).getText().toString().equals("Cancel")){
	        				 d.dismiss();
	     		        	}else{
	     		        		d.dismiss();
	     		        	}
	        		 }
	   }
		});
		
		d.show();
	}
	
	//Loads the image of the first track as background and hands the playlist to the activity.
	class get_image extends AsyncTask<Object, Void, HashMap<String,Object>>
	{
		/**
		 * Set in doInBackground and read in onPostExecute, so the playlist travels with the task.
		 */
		Playlist pl;
	    @Override
	    protected HashMap<String,Object> doInBackground(Object ...params) {
	        String src = (String)params[0];
	        pl = (Playlist)params[1];
	        Bitmap bm = null;
	        try{
	            // Only the in-memory cache is checked here, and only its cache_t300 entry is used;
	            // when there is no entry, bm stays null.
	            Map<String, Bitmap> bitmaps = n8iveUtilities.check_in_cache(src);
	            if(bitmaps != null && bitmaps.containsKey(n8iveUtilities.cache_t300)){
	            	bm = bitmaps.get(n8iveUtilities.cache_t300);
	            }
	        }catch(Exception ex){ex.printStackTrace();
	        	pst_exception(ex);
	        	bm = null;
	        }
	        	
	        HashMap<String,Object> list = new HashMap<String,Object>();
	        // The "image_url" key holds the Bitmap itself; onPostExecute does not read "title".
	        list.put("image_url", bm);
	        list.put("title", "load");
	        return list;
	    }
	    
	    @Override
	    protected void onPostExecute(HashMap<String,Object> result) {
	        Bitmap image = (Bitmap)result.get("image_url");
	        if(image != null){
	        	// A found cover is blurred and sent as "background"; otherwise b_default goes to
	        	// the host as "background_noimg".
	        	Load_blur_image_background(image, "background");
	        }else if(activity != null){
	        	activity.songClickedListener(b_default, "background_noimg");
	        }
	        if(pl != null && activity != null)
	        {
	        	// The playlist is handed over after the background, and only while the fragment is
	        	// still attached.
	        	activity.set_favorites_PL(pl);
	        }
	    }
	}

	//**************************************************************************************
	//** BLUR METHODS**********************************************************************
	//**************************************************************************************
	private void Blur_Bitmap_RS(Bitmap input, float radius)
	{
		// Blurs input in place. The blurred pixels are copied back over the bitmap the caller
		// passed in.
		final Allocation input_RS = Allocation.createFromBitmap(rs, input);
		final Allocation output_RS = Allocation.createTyped(rs, input_RS.getType());
		
		// Element.U8_4 means four 8-bit channels per pixel, which matches ARGB_8888 bitmaps.
		final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		script.setRadius(radius);
		script.setInput(input_RS);
		script.forEach(output_RS);
				
		output_RS.copyTo(input);
	}

	protected void Load_blur_image_background(Bitmap input,String title)
	{
		if(input != null){
			// A null title is passed to the host as an empty string.
			if(title == null) { title = "";}
			// ScriptIntrinsicBlur needs Jelly Bean MR1. Older devices use the scaling fallback.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
			{
				Blur_Bitmap_RS(input, BLUR_RADIUS);
				if(activity != null){
					activity.songClickedListener(input, title);
	        	}
			}else
			{
				// fake blur: scale down and back up
				Bitmap blurred = Bitmap.createScaledBitmap(input, input.getWidth() / 4, input.getHeight() / 4, 
						false);
				if(input != null)
				{
					blurred = Bitmap.createScaledBitmap(blurred, input.getWidth(), input.getHeight(), true);
				}
				
				if(activity != null){
					activity.songClickedListener(blurred, title);
	        	}
			}
		}
	}
}
