/*
 * Draws an optional icon to the left of the button's text, on top of the normal Button rendering.
 * The icon is scaled to 60% of the view height with its aspect ratio kept and is centred
 * vertically. Its right edge sits textImageSeparation pixels left of where the text would start if
 * it were centred in the full width.
 */
package com.fennevel.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.Button;

import com.fennevel.ssgen.cell.DpUtil;

public class CustomButton extends Button {

    Rect bounds = new Rect();
	
	private Drawable buttonIcon = null;
	/**
	 * Default gap of 5 dp, kept in pixels; the setter converts its dp argument the same way.
	 */
	private int textImageSeparation = (int)DpUtil.dpToPx(5);
	
	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Drawable icon = getButtonIcon();
		if ( icon != null ) {
			
			float 		width = icon.getIntrinsicHeight();
			
			int iconWidth;
			int iconHeight;
			
			float iconWidthF; 
			float iconHeightF;
			if (icon instanceof BitmapDrawable) {
			    Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
			    iconWidth = (int) DpUtil.dpToPx(bitmap.getWidth());
			    iconHeight = (int) DpUtil.dpToPx(bitmap.getHeight());
			    iconWidthF = (float)iconWidth;
			    iconHeightF = (float)iconHeight;
			} else {
			    iconWidth = (int) DpUtil.dpToPx(icon.getIntrinsicWidth());
			    iconHeight = (int) DpUtil.dpToPx(icon.getIntrinsicHeight());
			    iconWidthF = (float)iconWidth;
			    iconHeightF = (float)iconHeight;
			}
			
			Layout l = getLayout();
			String text = getText().toString();
			Paint p = l.getPaint();
			float txtwidth = p.measureText(text);
			int height = getHeight();
			// Assumes centred text: on a 200 px wide button with 80 px of text, the text starts at
			// 60, so with a 5 px gap the icon's right edge is at 55.
			float offsetx = (getWidth() - txtwidth)/2 - getTextImageSeparation();
			float iconDisplayHeight = 0.6f * height;
			// The aspect ratio is kept: a 24x48 icon on a 100 px tall button is shown 60 px tall
			// and 30 px wide.
			float iconDisplayWidth = iconWidthF/iconHeightF*iconDisplayHeight;
			float offsety = (height - iconDisplayHeight)/2;
			
			bounds.set((int)(offsetx - iconDisplayWidth), (int)offsety,  (int)(offsetx), (int) (offsety + iconDisplayHeight));
			icon.setBounds(bounds);
			
			icon.draw(canvas);
		}
	}

	private Drawable getButtonIcon() {
		return buttonIcon;
	}

	/**
	 * Only stores the icon; nothing here asks for a redraw, so it shows at the next draw pass.
	 */
	public void setButtonIcon(Drawable icon) {
		this.buttonIcon = icon;
	}

	private int getTextImageSeparation() {
		return textImageSeparation;
	}

	public void setTextImageSeparation(int textImageSeparation) {
		this.textImageSeparation = (int) DpUtil.dpToPx(textImageSeparation);
	}
}
