/*
 * Shrinks a text view's font so its text fits the width. Measuring, width changes and text changes
 * each run a binary search over sizes on a private Paint copy, then apply the result in pixels.
 */
package com.fennevel.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class FontFitTextView extends TextView {

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public FontFitTextView(Context context) {
		super(context);
		initPaint();
	}

	/**
	 * Scratch copy of the view's paint, so trial sizes are measured without changing the drawn
	 * text.
	 */
	private Paint paint;

	private void initPaint() {
		paint = new Paint();
		paint.set(getPaint());
	}

	private void fitTextToWidth(String text, int availableWidth) {
		boolean conv = false;
		// A zero width, as before the first layout, leaves the size unchanged.
		if (availableWidth > 0) {
			float orig = this.getPaint().getTextSize();
			// The range 2..100 halves until it is at most 0.5 wide, which takes about eight
			// passes; minSize ends as the largest tried size that measures narrower than the
			// width.
			float minSize = 2f;
			float maxSize = 100f;
			float step = 0;
			int padding = getPaddingLeft() + getPaddingRight();
			// If the padding takes up the whole width, every trial is too wide and the size falls
			// to 2.
			availableWidth = availableWidth - padding;
			paint.set(getPaint());
			// binary search for the largest text size that still fits the width
			while (maxSize - minSize > 0.5) {
				step = (maxSize + minSize) / 2;
				paint.setTextSize(step);
				conv = paint.measureText(text) >= availableWidth;
				if (conv)
					maxSize = step;
				else
					minSize = step;
			}
			// Taking the smaller of this and the current size means the text only shrinks and
			// never grows; a size reduced earlier also caps later fits.
			float target = Math.min(minSize, orig);
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = this.getMeasuredHeight();
		fitTextToWidth(this.getText().toString(), parentWidth);
		// The measured width is forced to the parent's spec size, whatever the spec mode.
		this.setMeasuredDimension(parentWidth, height);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		fitTextToWidth(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw)
			fitTextToWidth(this.getText().toString(), w);
	}

}
