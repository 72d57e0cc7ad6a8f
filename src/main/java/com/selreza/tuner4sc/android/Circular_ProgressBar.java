/*
 * Draws a SeekBar as an open ring, with a grey arc for the whole track and a white arc over it for
 * the current progress. Both arcs use the same stroke width, taken from the stroke_width styled
 * attribute. onSizeChanged sizes the arc box and onDraw uses it, so drawing relies on a layout
 * pass having set the size first.
 */
package com.selreza.tuner4sc.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class Circular_ProgressBar extends SeekBar {

	public int stroke_width = 12;
	private RectF rect;
	private Paint p1 = new Paint();
	private Paint p2;

	public Circular_ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		p1.setColor(Color.GRAY);
		p1.setStyle(Paint.Style.STROKE);
		p1.setAntiAlias(true);
		
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Circular_ProgressBar, 0, 0);
		try{
			// Falls back to 12 when the attribute is not set. The array is recycled even if the
			// read throws.
			stroke_width = attributes.getInteger(R.styleable.Circular_ProgressBar_stroke_width, 12);
		}finally{
			attributes.recycle();
		}

		p1.setStrokeWidth(stroke_width);
		
		p2 = new Paint();
		p2.setColor(Color.WHITE);
		p2.setStyle(Paint.Style.STROKE);
		p2.setStrokeWidth(stroke_width);
		p2.setAntiAlias(true);
		rect = new RectF(0, 0, 0, 0);
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Insetting by the stroke width keeps the thick stroke, which is centred on the arc path,
		// inside the view bounds.
		rect.left	= stroke_width;
		rect.top	= stroke_width;
		rect.right	= w - stroke_width;
		rect.bottom= h - stroke_width;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawArc(rect, -225.0f, 275.0f, false, p1); // full arc
		// Both arcs start at -225 degrees, and the progress sweep is progress/max of 275 degrees,
		// so progress 50 of 100 sweeps 137.5 degrees.
		canvas.drawArc(rect, -225.0f, ((float)this.getProgress() / (float)this.getMax()) * 275.0f, false, p2); // progress arc
	}

}
