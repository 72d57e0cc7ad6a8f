/*
 * Keeps a row's views, looked up once when the row is inflated and stored in the row's tag, so
 * reused rows skip findViewById.
 */
package com.selreza.tuner4sc.android;

import android.widget.ImageView;
import android.widget.TextView;

class SearchAdapterViewHolder{
	final SearchAdapter adapter;

	ImageView img;
	TextView song_name;
	TextView album;
	TextView time;
	
	SearchAdapterViewHolder(SearchAdapter adapter){
		this.adapter = adapter;
	}
}
