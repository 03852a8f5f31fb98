/*
 * Draws a left drawable beside the button text itself instead of handing it to Button's
 * compound-drawable slots. setCompoundDrawablesWithIntrinsicBounds keeps only a non-null left
 * drawable, sizes it to its intrinsic bounds and passes nothing to the superclass. onDraw then
 * shifts the text right and paints the icon to its left, while onMeasure makes the view tall
 * enough for the icon.
 */
package com.fennevel.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class DrawableAlignedButton extends Button {

    private Drawable drawableLeft;

    public DrawableAlignedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableAlignedButton(Context context) {
        super(context);
    }

    public DrawableAlignedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (left != null) {
            left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
            drawableLeft = left;
        }
    }

    public void setDrawableLeft(Drawable drawableLeft) {
        this.drawableLeft = drawableLeft;
        setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        requestLayout();
        invalidate();
    }

    /**
     * Without a left drawable the button draws and measures as a plain Button.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (drawableLeft == null) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        // For a 24 px wide icon the text is drawn 14 px to the right.
        int xOffset = drawableLeft.getIntrinsicWidth() / 2 + 2;
        canvas.translate(xOffset, 0);
        super.onDraw(canvas);
        canvas.restore();
        canvas.save();
        int textX = (int) getPaint().measureText(getText().toString());
        // The icon's x is where unshifted centred text would start, minus xOffset: with a 200 px
        // view, 80 px of text and a 24 px icon that is 60 - 14 = 46. The y offset centres the icon
        // vertically.
        canvas.translate((getWidth() - textX) / 2 - xOffset, (getHeight() - drawableLeft.getIntrinsicHeight()) / 2);
        drawableLeft.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (drawableLeft == null) {
            return;
        }
        // The height grows only when the icon plus the top and bottom padding is taller than the
        // measured height.
        int maxHeight = Math.max(getMeasuredHeight(), drawableLeft.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getMeasuredWidth(), maxHeight);
    }
}
