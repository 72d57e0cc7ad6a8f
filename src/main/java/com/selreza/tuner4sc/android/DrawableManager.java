/*
 * Loads album art and cover images into a small in-memory cache of decoded bitmaps, backed by PNG
 * files on external storage and an index file that maps URLs to those files. Each fetch path
 * checks the memory map first, then the index and its stored file, and only then decodes local
 * media art or downloads over HTTP. Downloaded images and local art fetched through the blocking
 * helpers are written back to disk and appended to the index. Display helpers scale each bitmap to
 * the view height, center-crop it to the view width, and mask it to a circle before setting it.
 * Every fetch method returns early while the shared scrolling flag is set, and the wifi flags can
 * block only the network step.
 */
package com.selreza.tuner4sc.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Process-wide singleton; every caller shares the two maps, the flags and one Handler through
 * getInstance.
 */
public class DrawableManager {
	/**
	 * Created lazily on the first getInstance call and never replaced afterwards.
	 */
	private static DrawableManager drw_mgr = null;
	/**
	 * Subtracted from the circle radius when masking, so a 100 pixel wide bitmap gets radius 49
	 * and a one-pixel transparent rim.
	 */
	private static final int PADDING = 1;
	private final int MAX_CACHE = 10; // store a maximum of 10 cache items in RAM.
        /**
         * Fallback images shown when art can't be loaded. Only the two-argument getInstance
         * assigns them, and several methods dereference them without a null check, so that
         * overload must run before those methods are used.
         */
        static Bitmap default_btmp = null;
        static Bitmap default_btmp_small = null;
        /**
         * A bitmap kept for the player to blur after layout; null until one is set.
         */
        static Bitmap drawingCache = null;
    
        /**
         * Public flag, presumably set by a list while it flings; each fetch method returns null,
         * false or nothing while it is true, so no decoding or downloading happens then.
         */
        public boolean scrolling = false;
        
        /**
         * When check_wifi is true and wifi_state is false, the network step is skipped; bitmaps
         * already in memory or on disk are still served.
         */
        private boolean check_wifi = false;
        private boolean wifi_state = false;
        public void set_check_wifi(boolean set) {
        	check_wifi = set;
        }
        public void set_wifi_state(boolean set) {
        	wifi_state = set;
        }
        
        /**
         * Returns the shared instance, creating it on the first call; the constructor then binds
         * the Handler to the calling thread.
         */
        public static DrawableManager getInstance() {
		if (drw_mgr == null) {
			drw_mgr = new DrawableManager();			
		}
		return drw_mgr;
	}
	
        /**
         * Replaces both fallbacks with mutable copies on every call, even when the instance
         * already exists; the small copy takes the config of default_bmp, not its own.
         */
        public static DrawableManager getInstance(Bitmap default_bmp, Bitmap small_default_bmp) {
		default_btmp = default_bmp.copy(default_bmp.getConfig(), true);
                default_btmp_small = small_default_bmp.copy(default_bmp.getConfig(), true);
		if (drw_mgr == null) {
			drw_mgr = new DrawableManager();
		}
		return drw_mgr;
	}
	
	/**
	 * Key is a URL or an album id string; value is the decoded bitmap at full size. The scaled and
	 * circled versions are made per call and never stored here.
	 */
	final Map<String, Bitmap> drawableMap;
        /**
         * URL to cached file name. Entries added by save_url_file lack the ".png" suffix, while
         * entries read back by load_url_file keep it, which is why loadImageFromStorage appends
         * the suffix only when it is missing.
         */
        private Map<String, String> Url_2_Filename = new HashMap<String, String>();
	public int get_Cache_Size() {
		return drawableMap.size();
	}
	
	/**
	 * Private so instances come only from getInstance; a missing or unreadable index file just
	 * leaves Url_2_Filename empty.
	 */
	private DrawableManager() {
		// Worker threads fill and evict the map while the UI thread reads it.
		drawableMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		
                // Load the previously saved table that maps image URLs to cached image files.
                // The images are stored under <external storage>/Tuner4sc/image_cache, the table in
                // <external storage>/Tuner4sc/url_2_cache. Each line holds the URL and the file name separated by ",,,".
                try {
                    load_url_file();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A Handler made with no argument attaches to the Looper of the constructing
                // thread, so posted view updates run there; that thread needs a Looper, which the
                // UI thread has.
                handler = new Handler();
	}
        /***
         * This functions is used to load a local image from the sd storage even if Android hides images from us.
         * 
         * @param mContentResolver of the activity for example: getContentResolver()
         * @param thumbUrl the album id of the Thumbnail to load.
         * @param wantedHeight the height below which the small default image is used as fallback.
         * @return the bitmap of the Thumbnail, a default bitmap if it can't be loaded, or null while scrolling.
         */
	public Bitmap fetch_local_Drawable(ContentResolver mContentResolver,String thumbUrl, int wantedHeight) {
		// Returns null while scrolling or for a null id; otherwise decodes the MediaStore album
		// art for the numeric id, and on a bad id or a failed load returns a fallback copy sized
		// by wantedHeight.
		Bitmap drawable = null;
		if (!scrolling){
			if (thumbUrl != null){
		        Long album_id = null;
		        try {
		        	// A non-numeric id picks a fallback: with a 200 pixel tall default and
		        	// wantedHeight 64, 64 < 200 selects the small copy; wantedHeight 300 selects
		        	// the full one.
		        	album_id = Long.valueOf(thumbUrl);
		        } catch (Exception e){
		        	if (wantedHeight < default_btmp.getHeight()){
						drawable = default_btmp_small.copy(default_btmp_small.getConfig(), true);
					} else {
						drawable = default_btmp.copy(default_btmp.getConfig(), true);
					}
		        	return drawable;
		        }
		        Uri sArtworkUri = Uri
		                .parse("content://media/external/audio/albumart");
		        Uri uri = ContentUris.withAppendedId(sArtworkUri,
		                album_id);
		
		        try {
		            // A missing file, an I/O error or a null pointer each fall back to a default
		            // copy rather than propagating.
		            drawable = MediaStore.Images.Media.getBitmap(mContentResolver, uri);
		        } catch (FileNotFoundException exception) {
		            try {
		            	if (wantedHeight < default_btmp.getHeight()){
							drawable = default_btmp_small.copy(default_btmp_small.getConfig(), true);
						} else {
							drawable = default_btmp.copy(default_btmp.getConfig(), true);
						}
					} catch (OutOfMemoryError err)  {
						return drawable;
					}
		            exception.printStackTrace();
					return drawable;
		            
		        } catch (IOException exception) {
		        	if (wantedHeight < default_btmp.getHeight()){
						drawable = default_btmp_small.copy(default_btmp_small.getConfig(), true);
					} else {
						drawable = default_btmp.copy(default_btmp.getConfig(), true);
					}
		            exception.printStackTrace();
		        } catch (NullPointerException ex_np){
		        	if (wantedHeight < default_btmp.getHeight()){
						drawable = default_btmp_small.copy(default_btmp_small.getConfig(), true);
					} else {
						drawable = default_btmp.copy(default_btmp.getConfig(), true);
					}
		        	ex_np.printStackTrace();
		        }
			
			}
		}
	    return drawable;
	}
	
	/**
	 * Looks in memory, then the disk index, then downloads. A new download is put in memory and
	 * saved to disk unless its URL is already in the index file. Returns null while scrolling, for
	 * a null URL, when wifi blocks the download, or when the stream is missing or undecodable.
	 */
	public Bitmap fetchDrawable(String urlString) {
		Bitmap drawable = null;
		if (scrolling) return drawable;
		else if (urlString == null) return drawable;
		// A memory hit still runs eviction, since other threads may have filled the map past its
		// limit.
		if (drawableMap.containsKey(urlString)) {
			
			clear_excess_cache();
		    return drawableMap.get(urlString);
		} else if (Url_2_Filename.containsKey(urlString)){
			try {
			  // A disk miss, a null decode or an IOException falls through to the network step
			  // instead of returning.
			  Bitmap bitmap = loadImageFromStorage(Url_2_Filename.get(urlString), urlString);
		          if (bitmap != null)
		          {
	        		drawableMap.put(urlString, bitmap);
	        		clear_excess_cache();
	        		return bitmap;
		          }
			} catch (IOException e) {
			e.printStackTrace();
			}
		}
		try {
			// Placed after both cache checks, so a blocked network still yields images cached
			// earlier.
			if (check_wifi && !wifi_state){
				return null;
			}
			InputStream is = fetch(urlString);
			if (is == null){
				return null;
			}
			// The stream is closed after decoding; a failed decode leaves drawable null, logs a
			// warning and returns null.
			Bitmap temp = BitmapFactory.decodeStream(is);
			is.close();
			if (temp != null){
				drawable = temp;
        		drawableMap.put(urlString, drawable);
        		// File names become "img_" plus day, month, year, hour, minute, second and
        		// millisecond digits, so names are distinct per millisecond.
        		String timeStamp = new SimpleDateFormat("ddMMyyyyhhmmssSSS").format(new Date());
        		// Reads the whole index file on each download; a null or empty list counts as not
        		// contained, so the image is saved.
        		ArrayList<String> aList = load_url_list();
        		boolean contained = false;
        		if (aList !=null && aList.size() > 0){
        			if (aList.contains(urlString)){
        				contained = true;
        			}
        		}
        		if (!contained){
					saveToStorage(drawable, "img_" + timeStamp);
					save_url_file(urlString, "img_" + timeStamp);
				}
        	} else {
        		Log.w(this.getClass().getSimpleName(), "could not get thumbnail");
        	}
			clear_excess_cache();
			return drawable;
		} catch (MalformedURLException e) {
			Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
			return null;
		} catch (IOException e) {
			Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
			return null;
		}
	}
	
	/***
	 * this function will delete the cached versions of images
	 */
	public void delete_image_cache(){
		// Removes the image folder and the index file only when external storage is readable, then
		// empties the URL table. Bitmaps already in drawableMap stay cached.
		String root = Environment.getExternalStorageDirectory().getPath(); 
        if(Environment.getExternalStorageDirectory().canRead()) 
		{
        	String deletePath = root + "/Tuner4sc/image_cache"; 
        	DeleteRecursive(new File(deletePath));
        	deletePath = root + "/Tuner4sc/url_2_cache"; 
        	File tmpFile = new File(deletePath);
        	tmpFile.delete();
        	Url_2_Filename.clear();
		}
	}
	
	/**	this routine is used to recursive delete a file/folder **/
	private void DeleteRecursive( File fileOrDirectory)
	{
	    // Children are deleted first because File.delete fails on a directory that still has
	    // entries.
	    if (fileOrDirectory.isDirectory())
	    {
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);
	    }
	    fileOrDirectory.delete();
	}
	
	/**
	 * Runs view updates from worker threads on the thread that created the instance.
	 */
	Handler handler;
        /***
         * Only for local music. This function loads an albumart on the thread.
         * It will only load a new image if the scrolling is stopped. 
         * The final bitmap will only be shown if the picture that we want to load is the same one as 
         * the one which tag is filled in the imageview.
         * @param mContentResolver the content resolver of the activity for example: getContentResolver()
         * @param urlString the album id of the albumart
         * @param imageView the view that shows the albumart
         */
    public void fetch_local_DrawableOnThread(final ContentResolver mContentResolver, final String urlString,final ImageView imageView) {
        // A cache hit is fitted and shown at once on the calling thread; a miss starts a new
        // thread for each call, with no pooling or deduplication.
        if (scrolling) return;
		if (drawableMap.containsKey(urlString)) {
			Bitmap cached = drawableMap.get(urlString);
			Bitmap fitted = null;
			if (imageView != null && imageView.getHeight() > 0){
				// Scales to the view height while keeping the aspect ratio: a 300x200 bitmap in a
				// view 100 tall becomes 150x100.
				fitted = Bitmap.createScaledBitmap(cached, cached.getWidth() * imageView.getHeight() / cached.getHeight(), imageView.getHeight(), true);
				int xStart = (fitted.getWidth() / 2) - (imageView.getWidth() / 2);
				// A negative offset is replaced by its mirror value, so only an exact width match
				// takes the uncropped branch; in the 150 wide example with an 80 wide view, xStart
				// is 75 - 40 = 35.
				if (xStart < 0) xStart = (imageView.getWidth() / 2) - (fitted.getWidth() / 2);
				Bitmap cropped = null;
				if (xStart == 0){
					if (fitted != null && fitted.getConfig() != null)
						fitted = getRoundedCornerBitmap(fitted.copy(fitted.getConfig(), true), imageView.getHeight());
					else {
						return;
					}
				} else {
					// Rejects any crop that would run past the right edge of the fitted bitmap,
					// leaving the view's current image in place.
					if (imageView.getWidth() == 0 || fitted.getHeight() == 0 || xStart + imageView.getWidth() > fitted.getWidth()){
						return;
					} else {
						cropped =  Bitmap.createBitmap(fitted, xStart, 0, imageView.getWidth(), fitted.getHeight());
					}
					fitted = getRoundedCornerBitmap(cropped.copy(cropped.getConfig(), true), imageView.getHeight());
				}				
			} else if (cached != null && cached.getConfig() != null){
				fitted = getRoundedCornerBitmap(cached.copy(cached.getConfig(), true), imageView.getHeight());
			} else {
				fitted = default_btmp.copy(default_btmp.getConfig(), true);
			}
			imageView.setImageBitmap(fitted);
			clear_excess_cache();
		} else {
	        // The loaded bitmap is only displayed, never put into drawableMap here, so the cached
	        // branch above serves only entries that other methods stored.
	        new Thread( 
	                new Runnable(){ 
						Bitmap bitmap;
	                    public void run() { 
	                         if (urlString != null) { 
	                        	Long album_id = null;
	                        	// A non-numeric id leaves album_id null, so the thread ends
	                        	// without touching the view.
	                        	try {
	      		        		album_id = Long.valueOf(urlString);
	      		        	} catch (Exception e){
	      		        		bitmap = null;
	      		        	}
	                        	if (album_id != null){
	          		        	Uri sArtworkUri = Uri
	              		                .parse("content://media/external/audio/albumart");
	              		        Uri uri = ContentUris.withAppendedId(sArtworkUri,
	              		                album_id);
								// Checks first that MediaStore has a row for the artwork URI; with
								// no rows the thread ends and the view is left unchanged.
								Cursor c = MediaStore.Images.Media.query(mContentResolver, uri,
		                    			new String[]{"album_id"}, null, "album_id");
								if (c == null || c.getCount() <= 0){
									if (c != null) c.close();
									return;
								}
								c.close();
								try {
									// Passes the view height so that a failed load picks the
									// matching fallback size.
									bitmap =  fetch_local_Drawable(mContentResolver, urlString, imageView.getHeight());
								} catch (OutOfMemoryError err) {
									return;
								}
                        	}
	                        if (bitmap != null && bitmap.getConfig() != null) {
								Bitmap bitmap_final = null;
								if (imageView != null && imageView.getHeight() > 0){
									bitmap_final = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * imageView.getHeight() / bitmap.getHeight(), imageView.getHeight(), true);
									int xStart = (bitmap_final.getWidth() / 2) - (imageView.getWidth() / 2);
									if (xStart < 0) xStart = (imageView.getWidth() / 2) - (bitmap_final.getWidth() / 2);
									if (xStart == 0){
										if (bitmap != null && bitmap.getConfig() != null){
											Bitmap copy = null;
											try{
												copy = bitmap.copy(bitmap.getConfig(), true);
											} catch (Exception ex_np){
												return;
											}
											bitmap_final = getRoundedCornerBitmap(copy, imageView.getHeight());
										}
										else {
											return;
										}
									} else {
										if (imageView.getWidth() == 0 || bitmap_final.getHeight() == 0 || xStart + imageView.getWidth() > bitmap_final.getWidth()){
											return;
										} else {
											bitmap_final =  Bitmap.createBitmap(bitmap_final, xStart, 0, imageView.getWidth(), bitmap_final.getHeight());
										}
										bitmap_final = getRoundedCornerBitmap(bitmap_final.copy(bitmap_final.getConfig(), true), imageView.getHeight());
									}
								} else if (bitmap != null && bitmap.getConfig() != null){
									bitmap_final = getRoundedCornerBitmap(bitmap.copy(bitmap.getConfig(), true), imageView.getHeight());
								} else {
									return;
								}

								
							    if (bitmap_final != null) {
		                    		final Bitmap to_show = bitmap_final;
		                            // The view is changed only on the Handler's thread, because
		                            // Android views must be touched by the thread that owns them.
		                            handler.post(new Runnable() {
		                                    public void run() {
		                                    	// The view's tag must be a non-null String set by
		                                    	// the caller; any other tag makes this cast or
		                                    	// comparison throw.
		                                    	if(((String) imageView.getTag()).equals(urlString))
		                                    		imageView.setImageBitmap(to_show);
		                                    	clear_excess_cache();
		                                    }
		                            });
		                    	}
	                        }
	                   	} 
                    } 
                 }).start(); 
		}
    }

    /***
     * Only for streaming music. This function loads an image on the thread.
     * It will only load a new image if the scrolling is stopped. 
     * The final bitmap will only be shown if the picture that we want to load is the same one as 
     * the one which tag is filled in the imageview.
     */
    public void fetchDrawableOnThread(final String urlString,final ImageView imageView) {
        // Same memory, disk and network order as fetchDrawable, but the result is fitted to the
        // view: at once for memory and disk hits, or from a worker thread for downloads.
        if (scrolling) return;
		if (drawableMap.containsKey(urlString)) {
			Bitmap cached = drawableMap.get(urlString);
			Bitmap fitted = null;
			if (imageView != null && imageView.getHeight() > 0){
				fitted = Bitmap.createScaledBitmap(cached, cached.getWidth() * imageView.getHeight() / cached.getHeight(), imageView.getHeight(), true);
				// Clamping makes the crop safe in both directions: a 150 wide bitmap in an 80 wide
				// view gives xStart 35 and width 80, while a 60 wide one gives xStart 0 and width
				// 60.
				int xStart = Math.max(0, (fitted.getWidth() / 2) - (imageView.getWidth() / 2));
				Bitmap cropped = Bitmap.createBitmap(fitted, xStart, 0, Math.min(imageView.getWidth(), fitted.getWidth()), fitted.getHeight());
				fitted = getRoundedCornerBitmap(cropped.copy(cropped.getConfig(), true), imageView.getHeight());
			} else {
				fitted = getRoundedCornerBitmap(cached.copy(cached.getConfig(), true), imageView.getHeight());
			}
			
			imageView.setImageBitmap(fitted);
			clear_excess_cache();
		} else {
			// A disk hit is stored in memory and shown synchronously, then the method returns
			// without starting a thread.
			if (Url_2_Filename.containsKey(urlString)){
        		try {
        			Bitmap bitmap = loadImageFromStorage(Url_2_Filename.get(urlString), urlString);
		            if (bitmap != null)
		            {
		            	drawableMap.put(urlString, bitmap);
            
					    Bitmap fitted = null;
					    if (imageView != null && imageView.getHeight() > 0){
							fitted = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * imageView.getHeight() / bitmap.getHeight(), imageView.getHeight(), true);
							int xStart = Math.max(0, (fitted.getWidth() / 2) - (imageView.getWidth() / 2));
							Bitmap cropped = Bitmap.createBitmap(fitted, xStart, 0, Math.min(imageView.getWidth(), fitted.getWidth()), fitted.getHeight());
							fitted = getRoundedCornerBitmap(cropped.copy(cropped.getConfig(), true), imageView.getHeight());
						} else {
							fitted = getRoundedCornerBitmap(bitmap.copy(bitmap.getConfig(), true), imageView.getHeight());
						}
		                
		        	    imageView.setImageBitmap(fitted);
		        		clear_excess_cache();
		        		return;
		            }
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
			// With the network blocked and nothing cached, the view is cleared rather than left
			// showing a recycled row's image.
			if (check_wifi && !wifi_state){
				imageView.setImageBitmap(null);
			} else {

		        new Thread( 
		                new Runnable(){ 
		                    public void run() { 
		                         // fetchDrawable checks both caches again, then blocks this worker
		                         // on the HTTP download and writes the result to disk.
		                         Bitmap bitmap = fetchDrawable(urlString);
		                         if (bitmap == null) {
		                        		try {
		                        			// Tries the full fallback first and the small one if
		                        			// that runs out of memory; if both fail, nothing is
		                        			// posted.
		                        			bitmap = default_btmp.copy(default_btmp.getConfig(), true);
										} catch (OutOfMemoryError e1) {
											e1.printStackTrace();
										}
		                        		if (bitmap == null){
		                        			try {
		                        				bitmap = default_btmp_small.copy(default_btmp_small.getConfig(), true);
		                        			} catch (OutOfMemoryError e1) {
		                        				e1.printStackTrace();
		                        			}
		                        		}
		                        	if (bitmap != null)
		                        	{
					                    Bitmap fitted = null;
					    			    if (imageView != null && imageView.getHeight() > 0){
										fitted = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * imageView.getHeight() / bitmap.getHeight(), imageView.getHeight(), true);
										int xStart = Math.max(0, (fitted.getWidth() / 2) - (imageView.getWidth() / 2));
										Bitmap cropped = Bitmap.createBitmap(fitted, xStart, 0, Math.min(imageView.getWidth(), fitted.getWidth()), fitted.getHeight());
										fitted = getRoundedCornerBitmap(cropped.copy(cropped.getConfig(), true), imageView.getHeight());
									} else {
										// With a zero view height, the fallback is stored in
										// memory under this URL, so later calls take the cached
										// branch with that image.
										drawableMap.put(urlString, bitmap);
										fitted = getRoundedCornerBitmap(bitmap.copy(bitmap.getConfig(), true), imageView.getHeight());
									}
									if (fitted != null) {
			                    		final Bitmap to_show = fitted;
			                            handler.post(new Runnable() {
			                                    public void run() {
			                                    if (imageView != null && urlString != null){
				                                	 if(((String) imageView.getTag()).equals(urlString))
					                        	    {
				                                		imageView.setImageBitmap(to_show);
						        	    			}
				                                }
			                                    clear_excess_cache();
			                                    }
			                            });
			                    	}
		                    	
		                    	}
		                    	
		                     } else {
		                    	// Reached when the download succeeded; the view must have a
		                    	// non-zero height and width to be cropped.
		                    	Bitmap fitted = null;
								if (imageView != null && imageView.getHeight() > 0 && imageView.getWidth() > 0){
									Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * imageView.getHeight() / bitmap.getHeight(), imageView.getHeight(), true);
									int xStart = (scaled.getWidth() / 2) - (imageView.getWidth() / 2);
									// A bitmap narrower than the view has nothing to crop: xStart becomes 0.
									if (xStart < 0) xStart = 0;
									
									// In the uncropped case the circle is drawn from the unscaled
									// bitmap, not from the scaled one.
									if (xStart == 0){
										fitted = getRoundedCornerBitmap(bitmap.copy(bitmap.getConfig(), true), imageView.getHeight());
									} else {
										Bitmap cropped = Bitmap.createBitmap(scaled, xStart, 0, imageView.getWidth(), scaled.getHeight());
										fitted = getRoundedCornerBitmap(cropped.copy(cropped.getConfig(), true), imageView.getHeight());
									}
								} else {
									fitted = getRoundedCornerBitmap(bitmap.copy(bitmap.getConfig(), true), imageView.getHeight());
								}
								if (fitted != null) {
		                    		final Bitmap to_show = fitted;
		                            handler.post(new Runnable() {
		                                    public void run() {
		                                            if(((String) imageView.getTag()).equals(urlString))
		                                            	imageView.setImageBitmap(to_show);
		                                                              
		                                    clear_excess_cache();
		                                    }
		                            });
		                    	}
		                    }
		                   	} 
	                    }).start(); 
			}
		}
    }
    
    /**
     * Despite the name, the caller waits for the result. Returns {urlString, bitmap}, or null
     * while scrolling or when wifi blocks a cache miss; a failed download yields an array whose
     * bitmap is null.
     */
    public Object[] fetchBitmapOnThread(final String urlString) {
        if (scrolling) return null;
		if (drawableMap.containsKey(urlString)) {
			Bitmap drawable = drawableMap.get(urlString);
            Object[] objarray = new Object[2];
            objarray[0] = urlString;
            objarray[1] = drawable;
            clear_excess_cache();
            return objarray;
        } else if (Url_2_Filename.containsKey(urlString)){
    		try {
    			Bitmap bitmap = loadImageFromStorage(Url_2_Filename.get(urlString), urlString);
	            if (bitmap != null)
	            {
	            	drawableMap.put(urlString, bitmap);
	            	Object[] objarray = new Object[2];
	                objarray[0] = urlString;
	                objarray[1] = bitmap;
	            	clear_excess_cache();
	                return objarray;
	            }
			} catch (IOException e) {
			e.printStackTrace();
			}
    	}
        if (check_wifi && !wifi_state){
			return null;
		} else {
        // A one-thread pool per call runs the download, and future.get blocks the calling thread
        // until it finishes.
        ExecutorService pool = Executors.newFixedThreadPool(1);
        Object[] result = null;
        Future<Object[]> future = pool.submit(new Callable<Object[]>() {
            public Object[] call() {
                Object[] objarray = new Object[2];
                objarray[0] = urlString;
                objarray[1] = fetchDrawable(urlString);
			   clear_excess_cache();
               return objarray;
           }
        });
        try {
                // An interruption or a failure inside the task is printed and leaves result null.
                result = future.get();
        } catch (InterruptedException e) {
                e.printStackTrace();

        } catch (ExecutionException e) {
                e.printStackTrace();
        }
        // The pool is discarded after each call so no idle worker thread remains.
        pool.shutdownNow();
        
        try {
    		String timeStamp = new SimpleDateFormat("ddMMyyyyhhmmssSSS").format(new Date());
    		// Runs the index check again after fetchDrawable; when fetchDrawable already appended
    		// the URL, this finds it and skips the second save.
    		ArrayList<String> aList = load_url_list();
    		boolean contained = false;
    		if (aList !=null && aList.size() > 0){
    			if (aList.contains(urlString)){
    				contained = true;
				}
    		}
    		if (!contained && result != null && result[1] != null){
				saveToStorage((Bitmap) result[1], "img_" + timeStamp);
				save_url_file(urlString, "img_" + timeStamp);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        return result;
		}
    }
    /**
     * Like fetchBitmapOnThread, but a miss decodes MediaStore art for the album id with no wifi
     * check, and a result is saved to disk under that id string.
     */
    public Object[] fetch_local_BitmapOnThread(final ContentResolver mContentResolver,final String urlString) {
        if (scrolling) return null;
		if (drawableMap.containsKey(urlString)) {
			Bitmap drawable = drawableMap.get(urlString);
            Object[] objarray = new Object[2];
            objarray[0] = urlString;
            objarray[1] = drawable;
            clear_excess_cache();
            return objarray;
        } else if (Url_2_Filename.containsKey(urlString)){
    		try {
    			Bitmap bitmap = loadImageFromStorage(Url_2_Filename.get(urlString), urlString);
	            if (bitmap != null)
	            {
	            	drawableMap.put(urlString, bitmap);
	            	Object[] objarray = new Object[2];
	                objarray[0] = urlString;
	                objarray[1] = bitmap;
	            	clear_excess_cache();
	                return objarray;
	            }
			} catch (IOException e) {
			e.printStackTrace();
			}
    	}
        ExecutorService pool = Executors.newFixedThreadPool(1);
        Object[] result = null;
        Future<Object[]> future = pool.submit(new Callable<Object[]>() {
            public Object[] call() {
                // 6000 makes the height test in fetch_local_Drawable choose the full-size fallback
                // unless the default is taller than 6000 pixels.
                Bitmap drawable = fetch_local_Drawable(mContentResolver,urlString,6000);
                Object[] objarray = new Object[2];
                objarray[0] = urlString;
                objarray[1] = drawable;
			   clear_excess_cache();
               return objarray;
           }
        });
        try {
                result = future.get();
        } catch (InterruptedException e) {
                e.printStackTrace();

        } catch (ExecutionException e) {
                e.printStackTrace();
        }
        pool.shutdownNow();
        
        try {
    		String timeStamp = new SimpleDateFormat("ddMMyyyyhhmmssSSS").format(new Date());
    		ArrayList<String> aList = load_url_list();
    		boolean contained = false;
    		if (aList !=null && aList.size() > 0){
    			if (aList.contains(urlString)){
    				contained = true;
				}
    		}
    		if (!contained && result != null && result[1] != null){
				saveToStorage((Bitmap) result[1], "img_" + timeStamp);
				save_url_file(urlString, "img_" + timeStamp);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        return result;
    }
    /**
     * Blocking local-art lookup with a caller-chosen fallback size; unlike
     * fetch_local_BitmapOnThread, its result is never written to disk.
     */
    public Object[] fetchBitmapOnThread(final ContentResolver mContentResolver, final String urlString, final int wantedHeight) {
        if (scrolling) return null;
		if (drawableMap.containsKey(urlString)) {
			Bitmap drawable = drawableMap.get(urlString);
            Object[] objarray = new Object[2];
            objarray[0] = urlString;
            objarray[1] = drawable;
            clear_excess_cache();
            return objarray;
        } else if (Url_2_Filename.containsKey(urlString)){
    		try {
    			Bitmap bitmap = loadImageFromStorage(Url_2_Filename.get(urlString), urlString);
	            if (bitmap != null)
	            {
	            	drawableMap.put(urlString, bitmap);
	            	Object[] objarray = new Object[2];
	                objarray[0] = urlString;
	                objarray[1] = bitmap;
	            	clear_excess_cache();
	                return objarray;
	            }
			} catch (IOException e) {
			e.printStackTrace();
			}
    	}
        ExecutorService pool = Executors.newFixedThreadPool(1);
        Object[] result = null;
        Future<Object[]> future = pool.submit(new Callable<Object[]>() {
            public Object[] call() {
                Bitmap drawable = fetch_local_Drawable(mContentResolver,urlString, wantedHeight);
                Object[] objarray = new Object[2];
                objarray[0] = urlString;
                objarray[1] = drawable;
			   clear_excess_cache();
               return objarray;
           }
        });
        try {
                result = future.get();
        } catch (InterruptedException e) {
                e.printStackTrace();

        } catch (ExecutionException e) {
                e.printStackTrace();
        }
        pool.shutdownNow();
        
        return result;
    }
    
    /**
     * Synchronous and never uses the network: returns true after setting an image from memory or
     * disk, and false while scrolling or on a miss.
     */
    public boolean fetchDrawable_no_Thread(final String urlString, final ImageView imageView) {
        if (scrolling) return false;
    	boolean drawed = false;
		if (drawableMap.containsKey(urlString)) {
			Bitmap cached = drawableMap.get(urlString);
			Bitmap fitted = null;
			if (imageView != null && imageView.getHeight() > 0){
				fitted = Bitmap.createScaledBitmap(cached, cached.getWidth() * imageView.getHeight() / cached.getHeight(), imageView.getHeight(), true);
				int xStart = Math.max(0, (fitted.getWidth() / 2) - (imageView.getWidth() / 2));
				Bitmap cropped = Bitmap.createBitmap(fitted, xStart, 0, Math.min(imageView.getWidth(), fitted.getWidth()), fitted.getHeight());
				fitted = getRoundedCornerBitmap(cropped.copy(cropped.getConfig(), true), imageView.getHeight());
			} else {
				fitted = getRoundedCornerBitmap(cached.copy(cached.getConfig(), true), imageView.getHeight());
			}
			imageView.setImageBitmap(fitted);
			drawed = true;
			
		} else {
			Bitmap bitmap = null;
			if (Url_2_Filename.containsKey(urlString)){
				try {
					bitmap = loadImageFromStorage(Url_2_Filename.get(urlString), urlString);
			            if (bitmap != null)
			            {
			            	drawableMap.put(urlString, bitmap);
			            }
					} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bitmap == null){
				drawed = false;
			} else {
		              Bitmap fitted = null;
		              if (imageView != null && imageView.getHeight() > 0){
						fitted = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * imageView.getHeight() / bitmap.getHeight(), imageView.getHeight(), true);
						int xStart = Math.max(0, (fitted.getWidth() / 2) - (imageView.getWidth() / 2));
						Bitmap cropped = Bitmap.createBitmap(fitted, xStart, 0, Math.min(imageView.getWidth(), fitted.getWidth()), fitted.getHeight());
						fitted = getRoundedCornerBitmap(cropped.copy(cropped.getConfig(), true), imageView.getHeight());
					} else {
						fitted = getRoundedCornerBitmap(bitmap.copy(bitmap.getConfig(), true), imageView.getHeight());
					}
				if (fitted != null){
					imageView.setImageBitmap(fitted);
					clear_excess_cache();
					drawed = true;
				} else {
					drawed = false;
				}
			}
		}
		return drawed;
    }
    /**
     * Returns a scaled, cropped and circled bitmap from memory, disk or a blocking download,
     * without touching the view; null while scrolling, when wifi blocks a miss, or when nothing
     * could be loaded.
     */
    public Bitmap fetchBitmap_no_Thread(final String urlString, final ImageView imageView) {
    	Bitmap bitmap = null;
    	if (scrolling) return bitmap;	
		if (drawableMap.containsKey(urlString)) {

	              Bitmap fitted = null;
			      bitmap = drawableMap.get(urlString);
	              if (imageView != null && imageView.getHeight() > 0 && bitmap != null){
				  fitted = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * imageView.getHeight() / bitmap.getHeight(), imageView.getHeight(), true);
				int xStart = Math.max(0, (fitted.getWidth() / 2) - (imageView.getWidth() / 2));
				Bitmap cropped = Bitmap.createBitmap(fitted, xStart, 0, Math.min(imageView.getWidth(), fitted.getWidth()), fitted.getHeight());
				bitmap = cropped.copy(cropped.getConfig(), true);
				
				// Half the height is passed as the radius argument, though the circle drawn is set
				// by the bitmap width.
				int ROUNDED_PIXEL = bitmap.getHeight() / 2;
				fitted = getRoundedCornerBitmap2(bitmap, ROUNDED_PIXEL, imageView.getPaddingLeft());
			} else {
				fitted = getRoundedCornerBitmap(bitmap.copy(bitmap.getConfig(), true), imageView.getHeight());
			}
			
			clear_excess_cache();
			bitmap = fitted;
		} else {
			if (Url_2_Filename.containsKey(urlString)){
				try {
					bitmap = loadImageFromStorage(Url_2_Filename.get(urlString), urlString);
			            if (bitmap != null)
			            {
			            	drawableMap.put(urlString, bitmap);
			            }
					} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bitmap == null){
				if (check_wifi && !wifi_state){
					return null;
				} else {
	    			// The calling thread waits here for the whole download, so long network delays
	    			// stall this call.
	    			Object[] fetched = fetchBitmapOnThread(urlString);
	    			
	                if (fetched != null && fetched.length >= 2)
	                {
	                        if (fetched[0].toString().equals(urlString))
	                        {
	                                bitmap = (Bitmap)fetched[1];
	                                if (bitmap != null)
	                                	drawableMap.put(urlString, bitmap);
	                        }
	                        else
	                        {
	                        	return null;
	                        }		
	                }	
	                else
	                {
	                	return null;
	                }
				}
			}
              Bitmap fitted = null;
              if (imageView != null && imageView.getHeight() > 0 && bitmap != null){
            	  fitted = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * imageView.getHeight() / bitmap.getHeight(), imageView.getHeight(), true);
				int xStart = Math.max(0, (fitted.getWidth() / 2) - (imageView.getWidth() / 2));
				Bitmap cropped = Bitmap.createBitmap(fitted, xStart, 0, Math.min(imageView.getWidth(), fitted.getWidth()), fitted.getHeight());
				bitmap = cropped.copy(cropped.getConfig(), true);
				
				int ROUNDED_PIXEL = bitmap.getHeight() / 2;
				fitted = getRoundedCornerBitmap2(bitmap, ROUNDED_PIXEL, imageView.getPaddingLeft());
			
			} else if (bitmap != null) {
				fitted = getRoundedCornerBitmap(bitmap.copy(bitmap.getConfig(), true), imageView.getHeight());
			} else {
				return null;
			}
			if (fitted == null){
				bitmap = null;
			} else {
				clear_excess_cache();
				bitmap = fitted;
			}
		}
		return bitmap;
    }
    /**
     * Trims the map to MAX_CACHE entries by removing keys in the map's iteration order. A HashMap
     * keeps no access or insertion order, so the removed entries are arbitrary rather than the
     * oldest.
     */
    final void clear_excess_cache(){
    	if (drawableMap.size() > MAX_CACHE){
	    	Set<String> keyset = drawableMap.keySet();
		    try {
			    String[] key_list = keyset.toArray(new String[keyset.size()]);
			    // With 13 entries, 13 - 10 = 3, so the first three keys of the snapshot are
			    // removed.
			    for(int i=0;i<key_list.length - MAX_CACHE;i++){
			    	drawableMap.remove(key_list[i]);
			    }
		    } catch (Exception e){
		    	e.printStackTrace();
		    }
    	}
    }
    /**
     * Opens an HTTP GET with a new client for each call and returns the response body stream,
     * which the caller must close; returns null while scrolling or for a null URL.
     */
    private InputStream fetch(String urlString) throws IOException {
    	InputStream is = null;
    	if (scrolling) return is;	
    	else if (urlString == null) return is;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlString);      
        
        HttpResponse httpResponse;
        
		try {
			httpResponse = httpClient.execute(httpGet);
            is = httpResponse.getEntity().getContent();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// The client's IllegalStateException, for example from an unusable URL string, is
			// rethrown as MalformedURLException, which fetchDrawable catches.
			throw new MalformedURLException();
		}
      
        return is;
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of the input, transparent except for an anti-aliased
     * circle filled from the input. The pixels argument does not affect the result, and a failed
     * allocation, such as a zero width, returns null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels ) {
        Bitmap output = null;
        try {
        	output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	       
        } catch (Exception ex_np){
        	return output;
        }
        Canvas canvas = new Canvas(output);                        		 
        final BitmapShader bitmapShader = new BitmapShader(bitmap,
	        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	
	        final Paint paint = new Paint();
	        paint.setAntiAlias(true);
	
	        paint.setShader(bitmapShader);
	
	        // The circle is centered and its radius is half the width minus PADDING: a 150x100
	        // input gives center (75,50) and radius 74, so the top and bottom are clipped by the
	        // bitmap edges.
	        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2 - PADDING, paint);                           

        return output;
    }

    /**
     * Draws the same circle as getRoundedCornerBitmap, but an allocation failure throws here
     * instead of returning null.
     */
    public static Bitmap getRoundedCornerBitmap2(Bitmap bitmap, int pixels, int padding) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);                        		 
        final BitmapShader bitmapShader = new BitmapShader(bitmap,
	        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	
	        final Paint paint = new Paint();
	        paint.setAntiAlias(true);
	
	        paint.setShader(bitmapShader);
		
	        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2 - PADDING, paint);                           

        return output;
    }
    /**
     * Writes the bitmap as a PNG into the image_cache folder, creating it if needed. An unwritable
     * storage root throws, but a failure while compressing is only printed, so callers still
     * record the index entry.
     */
    private void saveToStorage(Bitmap bmp,String imageFileName) throws IOException {
        String root = Environment.getExternalStorageDirectory().getPath(); 
        if(!Environment.getExternalStorageDirectory().canWrite()) {
        	throw new IOException();
        }
    		String f_local = root + "/Tuner4sc/image_cache";
    		File folder = new File(f_local);
    		if (!folder.exists()) {
    		    folder.mkdirs();
    		}
    		String file_loc = f_local + "/" + imageFileName + ".png";
    		File f = new File(file_loc);
    		if (!f.exists()) f.createNewFile();
    		try {
	   			FileOutputStream fos = new FileOutputStream(file_loc);
	   			// PNG is lossless, so the quality value 100 does not change the output.
	   			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    	fos.close();
    		}  
    		catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Decodes a cached PNG, adding the suffix when the stored name lacks it. Returns null for an
     * undecodable file, and throws only when storage is unreadable.
     */
    private Bitmap loadImageFromStorage(String imageFileName, String raw_url) throws IOException {

        String root = Environment.getExternalStorageDirectory().getPath(); 
        if(!Environment.getExternalStorageDirectory().canRead()) {
        	throw new IOException();
        }
    		String f_local = root + "/Tuner4sc/image_cache";
	    	 Bitmap bmp = null;
		
	    	 try {
	    		 if (!imageFileName.endsWith(".png")) {
	    			 imageFileName = imageFileName + ".png";
	    		 }
				File f = new File(f_local, imageFileName);
				FileInputStream fis = new FileInputStream(f);
		        bmp = BitmapFactory.decodeStream(fis);
		        fis.close();
			} catch (FileNotFoundException e) {
				// A vanished file drops its URL mapping, so later calls go straight to the network
				// instead of retrying the disk.
				Url_2_Filename.remove(raw_url);
				e.printStackTrace();
			}
		    return bmp;
    }
    /**
     * Appends one "url,,,name.png" line to the index and records the mapping in memory; duplicate
     * URLs are appended again, and load_url_file keeps the last one.
     */
    public void save_url_file(String url, String chash) throws IOException{        
        String root = Environment.getExternalStorageDirectory().getPath(); 
        if(!Environment.getExternalStorageDirectory().canWrite()) {
        	throw new IOException();
        }
    	String file_loc = root + "/Tuner4sc";
		File folder = new File(file_loc);
		if (!folder.exists()) {
		    folder.mkdir();
		}
		file_loc = file_loc + "/url_2_cache";
		File f = new File(file_loc);
		if (!f.exists()) f.createNewFile();
		FileWriter fstream = new FileWriter(file_loc, true);
		fstream.write(url + ",,," + chash + ".png");
	    fstream.write('\n');
	    fstream.close();
	    Url_2_Filename.put(url, chash);
        
    }
    
    /**
     * Rebuilds Url_2_Filename from the index, throwing when storage is unreadable or the folder or
     * file is missing. Lines with fewer than two ",,," separated parts are skipped, and a later
     * line for the same URL overwrites an earlier one.
     */
    public void load_url_file() throws IOException{        
        String root = Environment.getExternalStorageDirectory().getPath(); 
        if(!Environment.getExternalStorageDirectory().canRead()) {
        	throw new IOException();
        }
        
    	String file_loc = root + "/Tuner4sc";
    	File folder = new File(file_loc);
		if (!folder.exists()) {
			throw new IOException();
		}
		file_loc = file_loc + "/url_2_cache";
		File f = new File(file_loc);
		if (!f.exists()) throw new IOException();
	    ArrayList<String> a = read_fil(f.getPath());
	    for(String b : a){
	    	String[] c = b.split(",,,");
	    	if (c.length > 1){
	    		Url_2_Filename.put(c[0], c[1]);
	    	}
	    }
        
    }
    /**
     * Returns the URL part of each index line in file order, duplicates included; an empty file
     * gives an empty list, while unreadable storage or a missing folder or file gives null.
     */
    public ArrayList<String> load_url_list(){        
    	ArrayList<String> img_list = new ArrayList<String>();
        // gets the list of all cached image URLs, or null if the table can't be read
        String root = Environment.getExternalStorageDirectory().getPath(); 
        if(Environment.getExternalStorageDirectory().canRead()) {
	    	String file_loc = root + "/Tuner4sc";
	    	File folder = new File(file_loc);
			if (!folder.exists()) {
				return null;
			}
			file_loc = file_loc + "/url_2_cache";
			File f = new File(file_loc);
			if (!f.exists()) return null;
		    ArrayList<String> a = read_fil(f.getPath());
		    for(String b : a){
		    	String[] c = b.split(",,,");
		    	if (c.length > 0){
		    		img_list.add(c[0]);
		    	}
		    }
		    return img_list;
        }
		return null;
	    
    }
    
    /**
     * Reads a text file line by line in the platform default charset. On any error it prints the
     * message and returns the lines read so far, which may be none.
     */
    private static ArrayList<String> read_fil(String args){
    	ArrayList<String> aList = new ArrayList<String>();
	    try{
	        FileInputStream fstream = new FileInputStream(args);     
	        DataInputStream in = new DataInputStream(fstream);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        String strLine;
	        //Read File Line By Line
	        while ((strLine = br.readLine()) != null)   {
	          aList.add(strLine);
	        }
	        in.close();
	
	    } catch (Exception e){
	      System.err.println("Error: " + e.getMessage());
	    }
	    return aList;
    }
    
}
