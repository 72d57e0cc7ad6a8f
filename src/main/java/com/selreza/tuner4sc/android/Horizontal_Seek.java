package com.selreza.tuner4sc.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The equalizer's band slider: a horizontal SeekBar whose thumb can be moved to the current
 * progress after setMax and setProgress.
 */
public class Horizontal_Seek extends SeekBar {

	public Horizontal_Seek(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Puts the thumb where the progress now is; the size change lays the thumb out again.
	 */
	public void updateThumb() {
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}
}
