package com.fennevel;

import android.widget.ExpandableListView;

import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.quotes.ItemLookup;
import com.fennevel.ssgen.commonobjc.quotes.ItemProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class IndexPathTracker implements ItemProvider {
    private ExpandableListView listView;
    private ItemLookup mapper;

    public IndexPathTracker(ExpandableListView listView, ItemLookup mapper) {
        this.listView = listView;
        this.mapper = mapper;
    }

    /**
     * Flat positions include group headers; getExpandableListPosition turns each one into a packed
     * value from which type, group and child are read. Results follow screen order from top to
     * bottom.
     */
    public List<SheetPosition> getVisiblePositions() {
        ArrayList<SheetPosition> visibleItems = new ArrayList<SheetPosition>();

        int fromPosition = listView.getFirstVisiblePosition();
        int toPosition = listView.getLastVisiblePosition();
        for (int pos = fromPosition; pos <= toPosition; pos++) {
            long packedPosition = listView.getExpandableListPosition(pos);
            int packedPositionType = ExpandableListView.getPackedPositionType(packedPosition);
            int packedPositionGroup = ExpandableListView.getPackedPositionGroup(packedPosition);
            boolean expanded = listView.isGroupExpanded(packedPositionGroup);

            if (expanded && packedPositionType == 1 /*CHILD*/) {
                int packedPositionChild = ExpandableListView.getPackedPositionChild(packedPosition);
                SheetPosition item = new SheetPosition(packedPositionChild, packedPositionGroup);
                visibleItems.add(item);
            }
        }

        return visibleItems;
    }

    /**
     * Starts one row above and one row below the visible range and alternates outward, one row up
     * and then one row down per pass, so nearer rows come first. It stops when both directions run
     * out or once the list reaches maxNearby; size is only checked after a pass, which can add two
     * rows, so with maxNearby 50 a list at 49 can end at 51.
     */
    public List<SheetPosition> getNearbyPositions() {
        ArrayList<SheetPosition> recentItems = new ArrayList<SheetPosition>();

        int fromPosition = listView.getFirstVisiblePosition() - 1;
        int toPosition = listView.getLastVisiblePosition() + 1;

        // Falls back to 50 when the property is not set.
        int maxNearby = AppProperties.getInt("indexPathsOutsideOfViewByDistance.maxCount", 50);
        do {
            boolean moreFrom = fromPosition >= 0;
            if (moreFrom) {
                addPositionIfExpanded(fromPosition, recentItems);
                fromPosition--;
            }
            boolean moreTo = toPosition <= listView.getCount();
            if (moreTo) {
                addPositionIfExpanded(toPosition, recentItems);
                toPosition++;
            }

            // Without this break the loop would never end once both directions are exhausted and
            // the list stops growing.
            if (!moreFrom && !moreTo) {
                break;
            }
        } while (recentItems.size() < maxNearby);

        return recentItems;
    }

    /**
     * Applies the same packed-position test as getVisiblePositions to a single row; group headers
     * and rows in collapsed groups add nothing.
     */
    public void addPositionIfExpanded(int pos, ArrayList<SheetPosition> recentItems) {
        long packedPositionFrom = listView.getExpandableListPosition(pos);
        int packedPositionType = ExpandableListView.getPackedPositionType(packedPositionFrom);
        int packedPositionGroup = ExpandableListView.getPackedPositionGroup(packedPositionFrom);
        if (listView.isGroupExpanded(packedPositionGroup) && packedPositionType == 1 /*CHILD*/) {
            int packedPositionChild = ExpandableListView.getPackedPositionChild(packedPositionFrom);
            SheetPosition item = new SheetPosition(packedPositionChild, packedPositionGroup);
            recentItems.add(item);
        }
    }

    @Override
    public List<Symbol> getWatchedSymbols() {
        List<SheetPosition> visiblePositions = getVisiblePositions();
        List<Symbol> items = toDomainItems(visiblePositions);
        return items;
    }

    /**
     * Keeps the first occurrence of each symbol in input order; the HashSet makes duplicate checks
     * fast and relies on Symbol's equals and hashCode. Positions that the mapper resolves to null
     * are dropped.
     */
    public List<Symbol> toDomainItems(List<SheetPosition> visiblePositions) {
        HashSet<Symbol> uniqueItems = new HashSet<Symbol>();
        ArrayList<Symbol> items = new ArrayList<Symbol>();
        for (SheetPosition position : visiblePositions) {
            Symbol symbol = mapper.findSymbol(position);
            if (symbol != null && !uniqueItems.contains(symbol)) {
                uniqueItems.add(symbol);
                items.add(symbol);
            }
        }
        return items;
    }

    @Override
    public List<Symbol> getRecentSymbols() {
        List<SheetPosition> nearbyPositions = getNearbyPositions();
        List<Symbol> items = toDomainItems(nearbyPositions);
        return items;
    }
}
