/*
 * Holds one list row's views, title and icon; applyIconToText sizes the icon to a square as tall
 * as the text and sets it as textView's left drawable, or clears it when icon is null.
 */
package com.fennevel;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class IconTextHolder {
    public View rowView;
    public View accessoryView;
    public String title;
    public TextView textView;
    public TextView secondaryTextView;
    public Drawable icon;

    public void applyIconToText() {
        if (icon != null) {
            int dim = (int) textView.getTextSize();
            icon.setBounds(0, 0, dim, dim);
        }
        textView.setCompoundDrawables(icon, null, null, null);
    }
}
