package com.fennevel.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fennevel.R;

/**
 * Divider support for older platforms: on HONEYCOMB and later the built-in TabWidget divider API
 * is used, otherwise this class keeps its own divider state and draws it in onDraw.
 */
@SuppressLint("NewApi")
public class CustomTabWidget extends TabWidget {

	private Drawable dividerDrawable;
	private int dividerWidth;
	private int dividerHeight;
	private int myShowDividers;
	private int dividerPadding;
	
    public CustomTabWidget(Context context) {
        this(context, null);
    }

    public CustomTabWidget(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.tabWidgetStyle);
    }

    @SuppressLint("NewApi")
	public CustomTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Compatibility stuff
        Drawable	myDivider = context.getResources().getDrawable(R.drawable.list_divider_holo_light);
        boolean	neweautils = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

        if (neweautils)
        {
        	this.setDividerDrawable(myDivider);
        	this.setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
        }
        else
        {
        	this.setMyDividerDrawable(myDivider);
        	this.setMyShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);        	
        }
        
        // Set the divider minimum gap
        float	dens = context.getResources().getDisplayMetrics().density;
        // Minimum gap of 8 dp converted to pixels and rounded, e.g. density 1.5 gives 12 px.
        float minimumHorizontalGap = 8.0f * dens;
        
        // API 14 and later use the built-in padding; below HONEYCOMB the private padding is set;
        // levels 11 to 13 get no divider padding.
        if( Build.VERSION.SDK_INT >= 14 )
        	this.setDividerPadding((int) (minimumHorizontalGap + 0.5f));
        else if( neweautils == false )
        	this.setMyDividerPadding((int) (minimumHorizontalGap + 0.5f));
    }
    
    int getMyVirtualChildCount()
    {
    	return this.getChildCount();
    }
    
    View getChildViewAt(int number)
    {
    	return this.getChildAt(number);
    }
    
	@Override
	protected void onDraw(final Canvas c) {

		super.onDraw(c);
		
        // Only older platforms draw dividers here; newer ones draw them inside the superclass.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
        {
			if (getOrientation() == TabWidget.VERTICAL) {
				drawVerticalDividers(c);
			} else {
				this.drawHorizontalDividers(c);
			}
        }
	}

	public void setMyShowDividers(int showDividers)
	{
        // A changed mode asks for a new layout before the value is stored.
        if (showDividers != myShowDividers) {
            requestLayout();
        }
        myShowDividers = showDividers;
	}
	
	public int getMyShowDividers() {
        return myShowDividers;
    }
	
    public void setMyDividerDrawable(Drawable drawable)
    {
        if (drawable == dividerDrawable) {
            return;
        }
        dividerDrawable = drawable;
        if (drawable != null) {
            dividerWidth = drawable.getIntrinsicWidth();
            dividerHeight = drawable.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }
        // With no drawable the view skips drawing, so onDraw and the divider code never run with a
        // null drawable.
        setWillNotDraw(drawable == null);
        requestLayout();
    }
    
    public void setMyDividerPadding(int padding)
    {
        dividerPadding = padding;
    }
    
    public int getMyDividerPadding()
    {
    	return dividerPadding;
    }
    
    /**
     * Index equal to the child count stands for the position after the last child, which is
     * governed by the END flag.
     */
    protected boolean hasDividerBeforeChild(int childIndex)
    {
        if (childIndex == 0) {
            return (getMyShowDividers() & SHOW_DIVIDER_BEGINNING) != 0;
        } else if (childIndex == getChildCount()) {
            return (getMyShowDividers() & SHOW_DIVIDER_END) != 0;
        } else if ((getMyShowDividers() & SHOW_DIVIDER_MIDDLE) != 0) {
            // a middle divider is drawn only if some view before this one is not gone
            for (int i = childIndex - 1; i >= 0; i--) {
                if (getChildAt(i).getVisibility() != View.GONE) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the dividers of a vertical layout onto the given {@link Canvas}.
     *
     * @param canvas The {@link Canvas} to draw the dividers onto
     *
     * @see #setMyShowDividers(int)
     * @see #setMyDividerDrawable(android.graphics.drawable.Drawable)
     */
    void drawVerticalDividers(final Canvas canvas) {
        final int count = this.getMyVirtualChildCount();
        for (int i = 0; i < count; i++) {
            final View child = this.getChildViewAt(i);
            if (child != null && child.getVisibility() != View.GONE) {
                if (hasDividerBeforeChild(i)) {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    final int top = child.getTop() - lp.topMargin;
                    drawHorizontalDivider(canvas, top);
                }
            }
        }

        // With no children, count - 1 is -1, getChildAt returns null, and the divider falls back
        // to the padded bottom edge.
        if (hasDividerBeforeChild(count)) {
            // The count-th position is after the last child, so a divider
            // is drawn below it.
            final View child = this.getChildViewAt(count - 1);
            int bottom = 0;
            if (child == null) {
                bottom = getHeight() - getPaddingBottom() - dividerHeight;
            } else {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                bottom = child.getBottom() + lp.bottomMargin;
            }
            drawHorizontalDivider(canvas, bottom);
        }
    }

    /**
     * Draws the dividers of a horizontal layout onto the given {@link Canvas}.
     *
     * @param canvas The {@link Canvas} to draw the dividers onto
     *
     * @see #setMyShowDividers(int)
     * @see #setMyDividerDrawable(android.graphics.drawable.Drawable)
     */
    void drawHorizontalDividers(final Canvas canvas) {
        final int count = this.getMyVirtualChildCount();
        for (int i = 0; i < count; i++) {
            final View child = this.getChildViewAt(i);
            if (child != null && child.getVisibility() != View.GONE) {
                if (hasDividerBeforeChild(i)) {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - lp.leftMargin;
                    drawVerticalDivider(canvas, left);
                }
            }
        }

        // Same end-divider handling as the vertical case, measured from the right edge.
        if (hasDividerBeforeChild(count)) {
            // The count-th position is after the last child, so a divider
            // is drawn to the right of it.
            final View child = this.getChildViewAt(count - 1);
            int right = 0;
            if (child == null) {
                right = getWidth() - getPaddingRight() - dividerWidth;
            } else {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                right = child.getRight() + lp.rightMargin;
            }
            drawVerticalDivider(canvas, right);
        }
    }

    /**
     * Draws a horizontal divider onto the given {@link Canvas}.
     *
     * @param canvas The {@link Canvas} to draw the divider onto
     * @param top The y coordinate (in pixels) at which the divider will be drawn.
     */
    void drawHorizontalDivider(final Canvas canvas, final int top) {
        // The divider spans the inner width, inset by the divider padding on both sides.
        this.dividerDrawable.setBounds(getPaddingLeft() + dividerPadding,
                top, getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
        this.dividerDrawable.draw(canvas);
    }

    /**
     * Draws a vertical divider onto the given {@link Canvas}.
     *
     * @param canvas The {@link Canvas} to draw the divider onto
     * @param left The x coordinate (in pixels) at which the divider will be drawn.
     */
    void drawVerticalDivider(final Canvas canvas, final int left) {
        // The divider spans the inner height, inset by the divider padding on top and bottom.
        this.dividerDrawable.setBounds(left, getPaddingTop() + dividerPadding,
                left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
        this.dividerDrawable.draw(canvas);
    }
    
    /**
     * Inflates a tab indicator without attaching it to the tab widget; the layout must contain a
     * TextView with id android.R.id.title.
     */
    public static View createTabIndicatorView(String label, Context context, final TabHost tabHost) 
    {
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	View tabIndicator;
		tabIndicator = inflater.inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);

        TextView tv = (TextView)tabIndicator.findViewById(android.R.id.title); 
        tv.setText(label);

        return tabIndicator;
    }
}
