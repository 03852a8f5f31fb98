/*
 * Turns two sort buttons into SortSettings answers. getSortOrder returns the current direction,
 * and usesSecondaryKey is true while the right button is the chosen one. Clicking the chosen
 * button steps the direction; clicking the other button chooses it and sets Desc. After either
 * click, updateArrows draws the arrow on the chosen button and clears it elsewhere. It then calls
 * saveSortState, which asks the host to reload and writes the state to SharedPreferences on a new
 * thread. restoreSortState reads the same one-letter codes back.
 */
package com.fennevel;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.fennevel.ssgen.commonobjc.quotes.SortSettings;

public class SortButtonController implements SortSettings {
    
    private final Button leftButton;
    private final Button rightButton;
    private final ActivityHost host;

    /**
     * Starts as NoSort with no chosen button until restoreSortState or a click sets them.
     */
    private com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection sortOrder = com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.NoSort;
    private Button selectedButton;
    
    public SortButtonController(Button left, Button right, ActivityHost host) {
        this.leftButton = left;
        this.rightButton = right;
        this.host = host;
        
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSortButtonClick((Button)view);
            }
        };
        
        left.setOnClickListener(listener);
        right.setOnClickListener(listener);
    }
    
    public void restoreSortState() {
        
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // Buttons are stored as "R"/"L" and directions as "A"/"D". An empty string or any
            // other value, including the "" defaults for missing keys, gives no chosen button and
            // NoSort.
            String button = prefs.getString("SortButton", "");
            String direction = prefs.getString("SortDirection", "");
            
            if ("R".equals(button)) {
                this.selectedButton = this.rightButton;
            } else if ("L".equals(button)) {
                this.selectedButton = this.leftButton;
            } else {
                this.selectedButton = null;
            }
            
            if ("A".equals(direction)) {
                this.sortOrder = com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.Asc;
            } else if ("D".equals(direction)) {
                this.sortOrder = com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.Desc;
            } else {
                this.sortOrder = com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.NoSort;
            }
            
            // updateArrows ends in saveSortState, so restoring also reloads the host and writes
            // the same values back.
            updateArrows();
            
        }
    }

    protected void onSortButtonClick(Button button) {
        // Clicking the already chosen button moves to the next SortDirection constant in
        // declaration order, wrapping back after the third.
        if (this.selectedButton == button) {
            // toggle the sort order
            this.sortOrder =
                    com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.values()[(this.sortOrder
                            .ordinal() + 1) % 3];
        } else {
            // Switching to the other button always starts at Desc, whatever the previous direction
            // was.
            this.sortOrder = com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.Desc;
        }

        this.selectedButton = button;
        
        updateArrows();
    }
    
    private void updateArrows() {
        // NoSort clears both arrows, whichever button is chosen.
        if (this.sortOrder == com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.NoSort) {
            this.leftButton.setCompoundDrawables(null, null, null, null);
            this.rightButton.setCompoundDrawables(null, null, null, null);
        } else {

            // Only the button that is not chosen is cleared here. The chosen one gets its new
            // arrow below, which replaces whatever it showed before.
            if (this.selectedButton == this.rightButton) {
                this.leftButton.setCompoundDrawables(null, null, null, null);
            } else {
                this.rightButton.setCompoundDrawables(null, null, null, null);
            }

            Drawable arrow;
            if (this.sortOrder == com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.Asc) {
                // Asc shows the platform up arrow; Desc, and any other direction that is not
                // NoSort, shows the down arrow.
                arrow = this.host.getActivity().getResources().getDrawable(android.R.drawable.arrow_up_float);
            } else {
                arrow = this.host.getActivity().getResources().getDrawable(android.R.drawable.arrow_down_float);
            }
            // The WithIntrinsicBounds variant sets the drawable's bounds from its own size and
            // places it on the left.
            this.selectedButton.setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null);
        }
        
        saveSortState();
    }

    private void saveSortState() {
        
        
        // The host reload runs right away on the calling thread, before the preferences write
        // starts.
        this.host.reload();
        
        // run() reads sortOrder and selectedButton when it executes, not when the thread is
        // created. commit() writes synchronously, so it blocks this thread instead of the caller.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                SharedPreferences.Editor editor = getPreferences().edit();
                if (sortOrder == com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.NoSort) {
                    editor.putString("SortButton", "");
                    editor.putString("SortDirection", "");
                } else {
                    // Mirrors the codes read in restoreSortState: any button other than the right
                    // one is stored as "L", and any direction other than Asc as "D".
                    editor.putString("SortButton", selectedButton == rightButton ? "R" : "L");
                    editor.putString("SortDirection", sortOrder == com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection.Asc ? "A" : "D");
                }
                editor.commit();
            }
        }).start();
        
        
        
    }

    private SharedPreferences getPreferences() {
        // Mode 0 is Context.MODE_PRIVATE, and the same file name is used for both reading and
        // writing.
        return host.getActivity()
                .getSharedPreferences("SYMBOL_LIST_SORT_PREFS", 0);
    }
    
    @Override
    public com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public boolean usesSecondaryKey() {
        // False when the left button or no button is chosen.
        return this.selectedButton == this.rightButton;
    }

    /**
     * Changes only the field, with no redraw, reload or save; setSortOrderAndRefresh does all
     * three through updateArrows.
     */
    public void setSortOrder(com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSortOrderAndRefresh(com.fennevel.ssgen.commonobjc.quotes.SortOrder.SortDirection sortOrder) {
        setSortOrder(sortOrder);
        updateArrows();
    }

}
