package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.IndexRange;
import com.fennevel.ssgen.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

// just a mechanism to hold the price bar reference and corresponding index into news bar
    // used to add an index to the price bar

    /*
    Represents an indexing mechanism for associate news bar values with a price bar series
    Its main function is to store the date, the index into the price series, and the index in the News section
    array for the last price bar before or at the news section date.
    */
public class ChartIndex {
    /**
     * The indices list holds price bar positions and the offsets list holds news positions, both
     * ascending. Entry i pairs bar indices[i] with news offset offsets[i].
     */
    private NewsSectionList dataSource;
    private ArrayList<Date> dates;
    private ArrayList<Integer> indices;
    private ArrayList<Integer> offsets;
    private int depth;

    public ChartIndex() {
        setIndices(new ArrayList<Integer>(50));
        setOffsets(new ArrayList<Integer>(50));
    }

    //  Searches the index array and finds the first index value
    //  that is greater than the val argument */
    public int findIndexAfter(int val) {
        // Searching for val+1 finds the insertion point of the first offset greater than val. For
        // offsets [0,3,7] and val 3, it searches for 4 and returns 2.
        int index = Collections.binarySearch(getOffsets(), new Integer(val + 1));

        if (index < 0) {
            index = Math.abs(index + 1);
        }
        return index;
    }

    //  Searches the index array and finds the index of the
    //  item with an index nearest the val argument */
    public int findNearestIndex(int val) {
        int index = Collections.binarySearch(getIndices(), new Integer(val));

        if (index < 0) {
            index = Math.abs(index + 1);
        }

        // A value past the last bar clamps to the last entry. Between two entries, ties go to the
        // higher one, because only a strictly smaller distance moves down.
        if (index >= getIndices().size()) {
            index = getIndices().size() - 1;
        } else if (index > 0) {
            int high = NumberUtils.toInt(getIndices().get(index));
            int low = NumberUtils.toInt(getIndices().get(index - 1));

            int hp = Math.abs(val - high);
            int lp = Math.abs(val - low);

            if (lp < hp) {
                index -= 1;
            }
        }
        return index;
    }

    /*
    Builds the index array comparing the dates of a price bar series with a news section array
    It finds the last price bar date before or at the news section items date and stores
    the price bar index and the corresponding index in the news section array
    It fills in the times in between them so that you can always find a price bar index
    when using a binary search.
    Note: we check for the close time of an instance so that we don't show the news
    in the middle of the bar for daily bars, monthly bars, etc.
    */
    public void buildIndex(PriceSeries series, NewsSectionList dataSource, Symbol instance) {
        // Empty inputs leave a single (0,0) entry, so the lookups always have something to read.
        if (series.getBarCount() == 0 || dataSource.getItemCount() == 0) {
            indices.add(new Integer(0));
            offsets.add(new Integer(0));
            return;
        }

        this.setDataSource(dataSource);
        MarketHours quoteSource = instance.getQuoteSource();

        ArrayList list;
        if (series.getRangeType() == BarRange.BarRangeIntraday ||
                series.getRangeType() == BarRange.BarRangeIntradayWeek) {
            list = quoteSource.getDates(series);
        } else {
            list = quoteSource.getCloseTimes(series);
        }

        setDates(list);

        //  Binary search here to find the series date that is closest to the news bar.
        //  We search for the Date of the first FeedNewsEntry
        Date searchDate = dataSource.getItem(0).getNewsItem().getPubDate();

        // the search function needs an item comparator so that the values within entry can be compared.
        int index = Collections.binarySearch(list, searchDate, new Comparator() {
            @Override
            public int compare(Object o, Object t1) {
                return compareDates((Date) o, (Date) t1);
            }

            public int compareDates(Date date, Date date2) {
                // The order is reversed here, so the binarySearch assumes the date list runs
                // newest first.
                return -date.compareTo(date2);
            }
        });
        if (index < 0) {
            //  closest value if close times
            index = Math.abs(index + 1);
        }

        if (index < list.size()) {
            Date val = (Date) list.get(index);

            // get the index value for this match, the feed news bar index cannot be less than this value
            int start = dataSource.indexOfDate(val);

            if (start < 0) {
                //  Closest match
                start = Math.abs(start + 1);
            }

            // add the start value and then search for index value of the last values date
            indices.add(new Integer(index));
            offsets.add(new Integer(start));

            // search for the index of the last item
            int end = list.size() - 1;
            Date endDate = (Date) list.get(end);

            // binary search on the news section list and find the midpoint
            IndexRange range = new IndexRange(start, dataSource.getItemCount() - start);
            int val2 = dataSource.indexOfDateInRange(endDate, range);

            if (val2 < 0) {
                //  Get the first greater value (index + 1), it returns -(index + 1);
                val2 = Math.abs(val2 + 1);
            }

            depth = 0;
            // The subdivision fills the bars between the first and last points only when some news
            // lies in that span.
            if (start < val2) {
                //  start recursive search
                subdivide(index, end, start, val2);
            }

            //  Add the last value in for the index values, that way we know that we have a range
            //  that is less than this one and greater than the previous one.
            addPoint(end, val2);
        }
    }

    /*
    Recursive divide and conquer algorithm
    Given a start index and end index (within the price series)
    and a start and end offset index within the news section,
    recursively subdivides the given range to find and add
    (up to) all the remaining indexes in the chart series that have associated news values
    */
    public void subdivide(int start, int end, int start2, int end2) {
        depth++;
        //  we are given that both start and start2 are a possible match already
        //  see where the midpoint sits and the see if there is a match above or below the
        //  given range.

        int mptIndex = (end + start) / 2;
        // Limits the news search to the offsets known to lie between the two ends, so the results
        // stay ascending.
        IndexRange range = new IndexRange(start2, end2 - start2);

        int index = dataSource.indexOfDateInRange(dates.get(mptIndex), range);

        if (index < 0) {
            //  The next highest of the exact match
            index = Math.abs(index + 1);
        }

        //  Test to see if we have any greater values as a midpoint.
        if ((mptIndex - start) > 1) {
            // not yet at the end of this division, look at the values above the midpoint
            if (index != start2) {
                subdivide(start, mptIndex, start2, index);
            }
        }
        //  add the new found value
        addPoint(mptIndex, index);

        //  same for the low side
        if ((end - mptIndex) > 1) {
            if (end2 != index) {
                subdivide(mptIndex, end, index, end2);
            }
        }

        depth--;
    }

    /*
    Adds the point to the end of the index list
    If the newsindex value is greater than the last one that was added
    make it a continuation of the previous one
    */
    public void addPoint(int index, int offset) {
        // Reads the last offset, so the list must not be empty. The constructor starts it empty
        // and buildIndex adds the first entry before this is called.
        if (offset == NumberUtils.toInt(offsets.get(offsets.size() - 1))) {
            //  Special case when a value indexes to the end of the list
            //  We just want to keep smallest offset pointing at the end of the news list
            int whichVal = indices.size() - 1;
            int val = NumberUtils.toInt(indices.get(whichVal));

            // When several bars map to the same offset, the smallest bar index is kept.
            if (index < val) {
                indices.set(whichVal, new Integer(index));
            }

        } else if (offset <= dataSource.getItemCount()) {
            //  Normal case, add the new values to the end of the index list
            indices.add(new Integer(index));
            offsets.add(new Integer(offset));
        }
    }

    /*
    Calculates the number of Items in the News array essentially,
    This is a little trickier than it seems, we want to find
    in one value the count of news values upto the current bar,
    and have the index before this point return the count
    up to previous index +1, so that it pretty much just works
    Calling with 0 or a negative value causes a return of 0, while
    calling with a higher index than the number of bars in the array
    causes a return of the size of the news array.
    */
    public int getCount(int index) {
        int ret = 0;

        if (index > 0) {
            // A position past the stored entries returns the total number of news items.
            if (index > (getOffsets().size() - 1)) {
                if (getDataSource() != null && getDataSource().getItems() != null) {
                    ret = getDataSource().getItems().size();
                }
            } else {
                ret = NumberUtils.toInt(getOffsets().get(index - 1));
            }
        }
        return ret;
    }

    /*
    Same as above except that index+1 will be the position
    this allows it to be used in a loop.
    Based on the looping structure of
    for (int i=0; i<2; i++)
    */
    public int getPreviousValue(int index) {
        int ret = 0;

        if (index <= 0) {
            // index zero always always returns 0
        } else {
            ret = NumberUtils.toInt(getOffsets().get(index - 1));
        }
        return ret;
    }

    /*
    Returns the index value that this position points to
    as position is increased the index values are less likely
    to change point.
    */
    public int getValueAt(int index) {
        int ret = -1;
        if (index < indices.size() && index >= 0) {
            ret = NumberUtils.toInt(indices.get(index));
        }
        return ret;
    }

    /*
    Convenience function to take an index into the chart index list
    and find the corresponding bar
    */
    public FeedNewsEntry getBarAt(int index) {
        // Returns null when the count lands on or past the end of the news list.
        int pos = getCount(index);

        FeedNewsEntry ret = null;
        if (getDataSource() != null && getDataSource().getItems() != null
                && pos < getDataSource().getItems().size()) {
            ret = getDataSource().getItem(pos);
        }
        return ret;
    }

    public void setDates(ArrayList aDates) {
        dates = aDates;
    }

    public ArrayList<Integer> getIndices() {
        return indices;
    }

    public void setIndices(ArrayList<Integer> indices) {
        this.indices = indices;
    }

    public ArrayList<Integer> getOffsets() {
        return offsets;
    }

    public void setOffsets(ArrayList<Integer> offsets) {
        this.offsets = offsets;
    }

    public NewsSectionList getDataSource() {
        return dataSource;
    }

    public void setDataSource(NewsSectionList dataSource) {
        this.dataSource = dataSource;
    }
}
