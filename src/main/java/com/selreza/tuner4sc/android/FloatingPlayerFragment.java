/*
 * Runs the floating mini-player, with play, next and previous buttons, a cover image and a
 * Circular_ProgressBar ring. Every button press goes to the host Tuner through the
 * Floating_Player_pressed callbacks. The host drives the view back through change_angle,
 * change_state and change_image. The fragment keeps only a local playing flag and the last angle,
 * so refresh can redraw without new input.
 */
package com.selreza.tuner4sc.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * FloatingPlayer Fragment Class
 */
@SuppressLint("NewApi")
public class FloatingPlayerFragment extends Fragment {
	Tuner tuner;
	/**
	 * When set, change_angle still records the angle but skips the progress update, so a later
	 * refresh can apply it.
	 */
	public boolean stop_drawing = false;
	private ViewGroup v_root;
	private ImageButton ib_play;
	private ImageButton ib_next;
	private ImageButton ib_prev;
	private boolean playing;
	Paint p3;
	private float mangle;
	private ImageView iv_image;
	Circular_ProgressBar cb_pb;
	DrawableManager drw_mgr;
	RectF rectf, rectf2;
	Rect rect;
	
	@Override
	public void onDetach() {
		tuner = null;
		super.onDetach();
	}	
	
	@Override
	public void onDestroy() {
		tuner = null;
		super.onDestroy();
	}

    public void refresh() {
    	change_angle(mangle);
    }
	
	public void change_angle(float angle) {
		mangle = angle;
		if(stop_drawing) return;
		setup_drawing();
    	// Maps 0..360 degrees onto progress 0..100: 90 degrees gives 25, and the cast truncates,
    	// so 359 gives 99.
    	if(cb_pb != null) cb_pb.setProgress((int) (angle / 360.0f * 100.0f));
	}
	
	/**
	 * Only syncs the flag and icon; unlike play, it does not call the Tuner.
	 */
	public void change_state(boolean isplaying) {
		this.playing = isplaying;
		if(playing) {
			ib_play.setImageResource(R.drawable.pause_selector);
		} else {
			ib_play.setImageResource(R.drawable.play_selector);
		}
	}
	
    public void change_image(Bitmap bmp) {

    	iv_image.setImageBitmap(bmp);
		setup_drawing();
    }	
	
    private void setup_drawing() {
		p3 = new Paint();
		p3.setStyle(Paint.Style.STROKE);
		p3.setColor(Color.WHITE);
		p3.setStrokeWidth(8);
		p3.setAntiAlias(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The reference is cleared again in both onDetach and onDestroy.
		tuner = (Tuner)activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		v_root = (ViewGroup) inflater.inflate(R.layout.fragment_floating_player, container, false);
		playing = false;

		drw_mgr = DrawableManager.getInstance();
		ib_play = (ImageButton) v_root.findViewById(R.id.ib_floating_play);
		iv_image = (ImageView) v_root.findViewById(R.id.iv_floating_image);
		ib_next = (ImageButton) v_root.findViewById(R.id.ib_floating_nextt);
		ib_prev = (ImageButton) v_root.findViewById(R.id.ib_floating_prev);
		cb_pb = (Circular_ProgressBar) v_root.findViewById(R.id.cb_floating_pb);
		
		ib_play.setImageResource(R.drawable.play_selector);
		
    	Bitmap source = BitmapFactory.decodeResource(getResources(),R.drawable.prog_temp_img);
		// BitmapFactory returns an immutable bitmap by default, so a mutable copy is passed to
		// DrawableManager.
		Bitmap mutable_copy = source.copy(source.getConfig(), true);
		Bitmap mBitmap = DrawableManager.getRoundedCornerBitmap(mutable_copy, iv_image.getHeight());
    	iv_image.setImageBitmap(mBitmap);
		
		ib_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		ib_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		ib_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		
		return v_root;
	}
	
	public void play() {
		// Both branches send the same play callback, so the Tuner receives a toggle, while the
		// flag and icon flip locally without waiting for it.
		if(!playing) {
			playing = true;
			tuner.onFloating_Play_pressed();
			ib_play.setImageResource(R.drawable.pause_selector);
		} else {
			playing = false;
			tuner.onFloating_Play_pressed();
			ib_play.setImageResource(R.drawable.play_selector);
		}
	}
    /**
     * Callback interface for player button click
     */
    public interface Floating_Player_pressed {
    	public void onFloating_Play_pressed();
    	public void onFloating_Next_pressed();
    	public void onFloating_Back_pressed();
    }

	/**
	 * Next and previous keep no local state; the Tuner handles them entirely.
	 */
	public void next() {
		tuner.onFloating_Next_pressed();
	}

	public void prev() {
		tuner.onFloating_Back_pressed();
	}
}
