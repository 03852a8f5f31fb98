/*
 * Drives a pull-to-refresh expandable list of news entries grouped into sections, and keeps it in
 * step with a chart crosshair held by the current MainActivity's detail controller. bindView
 * creates the adapter and wires every listener, so it must run before the other public methods.
 * Scrolling the list moves the crosshair through updateCurrentPosition, while a crosshair move
 * from the model scrolls the list and locks it until the user touches it. Load callbacks update
 * the refresh label and end the refresh; taps either pass the URL to the activity or push a
 * web-view fragment.
 */
package com.fennevel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.cacharts.NoOpChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.FeedNewsEntry;
import com.fennevel.ssgen.commonobjc.domain.NewsSectionList;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.utils.CalendarProvider;
import com.fennevel.ui.ListViewHelper;
import com.fennevel.util.Analytics;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsListController {
	/**
	 * Absolute index of the last article opened in the phone web viewer, passed to that fragment.
	 */
	protected int selectedIndex;
	/**
	 * Reused by updateCurrentPosition on every scroll callback instead of allocating a new
	 * position.
	 */
	private SheetPosition tmpPosition = new SheetPosition(0,0);
	private PullToRefreshExpandableListView pullToRefreshList;
	/**
	 * The hosting fragment, used only for its fragment manager; everything else goes through the
	 * current activity.
	 */
	private android.support.v4.app.Fragment activity;
	private ExpandableListView expandableList;
	private BaseExpandableListAdapter adapter;
	/**
	 * The listener most recently made by createDataListener; unregisterListener removes exactly
	 * this instance.
	 */
	private NoOpChartListener listener;
	/**
	 * When set, groups show section titles and the progress label leaves out the symbol name.
	 */
	private boolean customLoading;
	/**
	 * True while the list follows a crosshair move; updateCurrentPosition does nothing meanwhile,
	 * and the next touch scroll clears it.
	 */
	private boolean scrollLocked;
	
	public NewsListController(android.support.v4.app.Fragment activity) {
		this.activity = activity;
	}

	/**
	 * Saved scroll state is restored only after the adapter is set and all groups are expanded, so
	 * the restored rows exist. A refresh starts at the end only when sections exist but some feeds
	 * are still loading; with null sections nothing starts here.
	 */
	public void bindView(final View contentView, Bundle savedInstanceState) {

		pullToRefreshList = (PullToRefreshExpandableListView) contentView
				.findViewById(R.id.symbolDeailsNewsList);
		pullToRefreshList.setOnRefreshListener(createRefreshListener());
		expandableList = (ExpandableListView) pullToRefreshList
				.getRefreshableView();
		adapter = createAdapter();
		
		
		expandableList.setGroupIndicator(getActivity().getResources().getDrawable(R.drawable.custom_expander_group_holo_dark));

		expandableList.requestFocus();
		expandableList.setAdapter(adapter);

		expandableList.setOnChildClickListener(createChildClickListener());

		if (DetailPaneChecker.isDetailPaneShown(getMainActivity())) {
			expandableList.setOnItemLongClickListener(createLongClickListener());
		}

		expandableList.setOnScrollListener(createScrollListener());

		refreshAdapter();

		if (savedInstanceState != null
				&& savedInstanceState.containsKey("newsList")) {
			expandableList.onRestoreInstanceState(savedInstanceState
					.getParcelable("newsList"));
		}

		// The new listener is created, stored in the field, then added to the model;
		// unregisterListener later detaches that stored instance.
		getNewsModel().addListener(createDataListener());

		if (!pullToRefreshList.isRefreshing()
				&& getNewsModel().getNewsSections() != null
				&& (!getNewsModel().getNewsSections().allFeedsLoaded() )) {
			pullToRefreshList.setRefreshing();
		}

	}

	/**
	 * Handles only child rows: the id is split as a packed position into group and child, the
	 * entry's URL is opened with an ACTION_VIEW intent and the press is consumed. Presses on group
	 * headers return false so default handling continues.
	 */
	private AdapterView.OnItemLongClickListener createLongClickListener() {
		return new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean consumed = false;
				long pos = id;
				if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

					int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
					int childPosition = ExpandableListView.getPackedPositionChild(pos);

					// SheetPosition takes the child index first and the group second.
					SheetPosition index = new SheetPosition(childPosition, groupPosition);

					FeedNewsEntry targetEntry = getNewsModel().getNewsSections().itemAt(index);

					getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetEntry.getNewsItem().getUrl())));
					consumed = true;
				}
				return consumed;
			}
		};
	}

	/**
	 * Looked up through the current activity on every call, so it follows whichever MainActivity
	 * is in front.
	 */
	private ChartModel getNewsModel() {
		return getMainActivity().getDetailController();
	}

	private MainActivity getActivity() {
		return getMainActivity();
	}

	/**
	 * Clearing the sections first makes the adapter show its placeholder group and makes
	 * onDataLoaded ignore progress until new sections are set.
	 */
	private PullToRefreshBase.OnRefreshListener<ExpandableListView> createRefreshListener() {
		return new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				getNewsModel().setNewsSections(null);
				getMainActivity().refreshDetail();
			}
		};
	}

	public void unregisterListener() {
		getNewsModel().removeListener(listener);
	}

	/**
	 * A touch scroll ends the crosshair-follow lock so the user's own scrolling drives the
	 * crosshair again; each scroll callback then syncs the crosshair, a no-op while locked.
	 */
	private AbsListView.OnScrollListener createScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					if (isScrollLocked()) {
						setScrollLocked(false);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				updateCurrentPosition();
			}
		};
	}

	/**
	 * The URL goes to the activity when the detail pane is shown or articles open externally;
	 * otherwise a web-view fragment is pushed with the article's absolute index and only then is
	 * the entry marked read. Analytics failures, such as a URL that is not a valid URI, are
	 * printed and ignored, and the click is always consumed.
	 */
	private ExpandableListView.OnChildClickListener createChildClickListener() {
		return new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				SheetPosition index = new SheetPosition(childPosition,
						groupPosition);
				FeedNewsEntry targetEntry = getNewsModel().getNewsSections()
						.itemAt(index);

				if (DetailPaneChecker
						.isDetailPaneShown(AppContext.getCurrentActivity())
						|| PhoneWebviewerFragment.isOpenArticlesInExternalBrowser()) {
					getMainActivity().loadDetailUrl(
							targetEntry.getNewsItem().getUrl());

					try {
						Analytics.trackEventWithLabel("Symbol Details",
								"Open Article External", new URI(targetEntry
										.getNewsItem().getUrl()).getHost());
					} catch (Throwable ex) {

						ex.printStackTrace();

					}
				} else {
					selectedIndex = getNewsModel().getNewsSections().toAbsoluteIndex(index);
					android.support.v4.app.FragmentTransaction t = activity.getFragmentManager()
							.beginTransaction();
					t.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					PhoneWebviewerFragment prev = new PhoneWebviewerFragment();
					prev.setSelectedIndex(selectedIndex);
					populateArticle(targetEntry, prev);
					t.replace(R.id.mainMasterFragment, prev);
					t.addToBackStack("PhoneWebviewer");
					t.commit();

					markRead(targetEntry);
					try {
						Analytics.trackEventWithLabel("Symbol Details",
								"Open Article", new URI(targetEntry
										.getNewsItem().getUrl()).getHost());

					} catch (Throwable ex) {

						ex.printStackTrace();

					}

				}

				return true;
			}

			// Marks the entry read on a background thread, then repaints on the UI thread so the
			// row turns light gray.
			public void markRead(final FeedNewsEntry targetEntry) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						targetEntry.getNewsItem().markRead(true);

						AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}).start();
			}

			public void populateArticle(FeedNewsEntry targetEntry,
					PhoneWebviewerFragment prev) {
				prev.setUrl(targetEntry.getNewsItem().getUrl());
				prev.setTitle(targetEntry.getNewsItem().getTitle());
			}
		};
	}
	
	
	
	public NoOpChartListener createDataListener()  {
		listener = new NoOpChartListener() {
			@Override
			public void onLoadStarted() {
				refreshAdapter();
			};
			// Only moves whose source is the model scroll the list; updateCurrentPosition passes
			// this controller as source, so its own moves do not scroll back. The chart position
			// becomes a row count, then a section position; the list is locked and scrolled to
			// that child with a 30 pixel top offset, and the adapter is repainted in every case so
			// the highlight follows.
			@Override
			@SuppressLint("NewApi")
			public void onCrosshairMoved(final int position, Object source) {
				try {
					if (source == getNewsModel()) {
						
						int row = getNewsModel().getChartIndex().getCount(position);
						final SheetPosition pos = getNewsModel().getNewsSections().sectionAt(row);
						if ( pos != null) {
							setScrollLocked(true);
							long sel = ExpandableListView.getPackedPositionForChild(pos.getSheet(), pos.getIndex());
							final int flatPosition = expandableList.getFlatListPosition(sel);
							// Smooth scrolling with an offset exists only from API level 11; older
							// versions jump to the row.
							if (Build.VERSION.SDK_INT >= 11) {
								expandableList.smoothScrollToPositionFromTop(flatPosition, 30, 0);
							} else {
								expandableList.setSelection(flatPosition);
							}	
						}
					}
					getMainActivity().runOnUiThread(new Runnable() {
						public void run() {
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									refreshListView();
								}
							});
						}
					});
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				
			}
			@Override
			public void onPause() {
				Log.i("STD", "News Loaded");
				getMainActivity().runOnUiThread(new Runnable() {
					public void run() {
						updateCurrentPosition();
					}
				});
			};
			// Drops progress when there is no model, no sections or detached sections; otherwise
			// posts the label update to the UI thread.
			@Override
			public void onDataLoaded(final Feed feed,final Symbol currentQuote, final int totalFilesChecked, final int totalFilesInSeries) {
				if (getNewsModel() == null) return;
				if (getNewsModel().getNewsSections() == null) return;
				if (getNewsModel().getNewsSections().isDetached()) return;
				getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateLoadingLabel(totalFilesChecked,
								totalFilesInSeries);
						
					}
				});

			}
		};
		return listener;
	}

	/**
	 * Equal counts mean loading is done, including 0 of 0: the crosshair is synced and the refresh
	 * indicator stops. Otherwise the percentage is shown with no decimals; for 3 of 8 files,
	 * 3/8*100 = 37.5 is shown as 38, giving "Loading (38 %)..." under custom loading, or the
	 * symbol name is added.
	 */
	private void updateLoadingLabel(int totalFilesChecked, int totalFilesInSeries) {
		if (totalFilesInSeries == totalFilesChecked) {
			updateCurrentPosition();
			pullToRefreshList.onRefreshComplete();
		} else {
			double result = ((float)totalFilesChecked/(float)totalFilesInSeries)*100.0;
			if (customLoading) {
				pullToRefreshList.setRefreshingLabel(String.format(
						"Loading (%.0f %%)...", result));
			} else {
				String symbolName = getNewsModel().getQuote().getSymbolName();
				pullToRefreshList.setRefreshingLabel(String.format(
						"Loading %s (%.0f %% loaded)...", symbolName, result));
			}
		}
	}
	
	/**
	 * With no sections the adapter still reports one group with zero children, so a header can
	 * show a status message.
	 */
	private BaseExpandableListAdapter createAdapter() {
	
		return new BaseExpandableListAdapter() {
			// Shared by all rows; its time zone is reset to the quote source's zone before each
			// row is formatted.
			private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aaa z", CalendarProvider.getLocale());
			// Reused by getChildView and getChild, so its value only holds during one call.
			private SheetPosition position = new SheetPosition(0,0);
			private LayoutInflater inflater =  LayoutInflater.from(getActivity());
				
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			};
			
			@Override
			public boolean hasStableIds() {
				return true;
			};
			
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				TextView view = null;
				 
				// The header TextView is stored in its own holder tag and reused when a recycled
				// view arrives.
				if (convertView == null) {
					view = createHeaderView(isExpanded , parent);
					IconTextHolder holder = new IconTextHolder();
					holder.textView = view;
					view.setTag(holder);
				} else {
					view = ((IconTextHolder)convertView.getTag()).textView;
				}

				view.setText(groupTitle(groupPosition));
				
				return view;
			}
			// Picks the text by priority: no feeds on the quote gives the edit-feeds hint, no
			// sections gives "No items", then the section title under custom loading or the
			// section header otherwise.
			public String groupTitle(int groupPosition) {
				
				if (getFeedCollection() == null || getFeedCollection().getQuotes() ==null || getFeedCollection().getQuotes().size() == 0) {
					return "No Feeds - Use \"Edit Feeds\"";
				}
				
				if (getNewsModel() == null || getNewsModel().getNewsSections() == null || getNewsModel().getNewsSections().getSectionCount() == 0) {
					return "No items";
				}
				
				if (isCustomLoading()) {
					return getNewsModel().getNewsSections().getSectionTitle(groupPosition);
				} else {
					return getNewsModel().getNewsSections().getSectionHeader(groupPosition);
				}
			}
			public TextView createHeaderView(boolean isExpanded, ViewGroup parent) {
				return (TextView) inflater.inflate(R.layout.list_item_header, parent, false);
			}
			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}
			// Returns at least 1; with null or empty sections the single group is the placeholder
			// titled by groupTitle.
			@Override
			public int getGroupCount() {
				int nFeeds = 0;
				if (getNewsModel().getNewsSections() == null) {
					nFeeds = 0;
				} else {
					nFeeds = getNewsModel().getNewsSections().getSectionCount();
				}
					
				return nFeeds == 0 ? 1 :  nFeeds;
			}
			@Override
			public Object getGroup(int groupPosition) {
				return getNewsModel().getNewsSections().getSectionHeader(groupPosition);
			}
			@Override
			public int getChildrenCount(int groupPosition) {
				
				NewsSectionList settings = getNewsModel().getNewsSections();
				int nItems = 0;
				if (settings == null || settings.getSectionCount() == 0) {
					nItems = 0;
				} else {	
					nItems = settings.getSectionSize(groupPosition);
				}
				return nItems;
			}
			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				
				NewsItemViewHolder holder = null;
				if (convertView == null) {
						convertView = inflater.inflate(R.layout.news_item, parent, false);
						holder = new NewsItemViewHolder();
						holder.colorMarker = convertView.findViewById(R.id.newsItemColorViewMarker);
						holder.colorView = convertView.findViewById(R.id.newsItemColorView);
						holder.description = (TextView) convertView.findViewById(R.id.newsItemDescription);
						holder.dateLine = (TextView) convertView.findViewById(R.id.newsItemDateLine);
						convertView.setTag(holder);
				} else {
					holder = (NewsItemViewHolder)convertView.getTag();
				}
				
				position.setIndex(childPosition);
				position.setSheet(groupPosition);
				
				
				final FeedNewsEntry item = getNewsModel().getNewsSections().itemAt(position);

				// Marks items whose date lies between the current section header and the next one
				boolean isHeader = false;
				if (getNewsModel().getChartIndex() != null){
					
					// The bars at the crosshair index and the next one bound the marked range: an
					// item is marked when its date is after the second bar's and no later than the
					// first's. Bars at 10:00 and 9:00 mark items at 9:30 or 10:00 but not at 9:00;
					// with no date on the second bar only the upper bound applies.
					FeedNewsEntry nextHeader = getNewsModel().getChartIndex().getBarAt(getNewsModel().getCrosshairIndex());
					FeedNewsEntry nextNextHeader = getNewsModel().getChartIndex().getBarAt(getNewsModel().getCrosshairIndex()+1);
			
					if (nextHeader != null && nextNextHeader != null ){
				
						final Date dateTime2 = nextHeader.getNewsItem().getPubDate();
						final Date dateTime3 = nextNextHeader.getNewsItem().getPubDate();
						final Date dateTime = item.getNewsItem().getPubDate();

						boolean isAfter = false;
						boolean isBefore = true;
						if (dateTime3 != null) {
							isBefore = dateTime3.before(dateTime) && !dateTime.equals(dateTime3);
						}
						isAfter = dateTime.equals(dateTime2) | dateTime2.after(dateTime);
						
						isHeader = isAfter && isBefore;
						
					}
					
				}
				// Unread rows are reset to transparent so a recycled row does not keep the gray of
				// a read one.
				convertView.setBackgroundColor(item.getNewsItem().isRead() ? Color.LTGRAY: Color.TRANSPARENT);
				
				holder.description.setText(item.getNewsItem().getTitle());
				
				timeFormat.setTimeZone(getNewsModel().getQuote().getQuoteSource().getTimeZone());
				
				String time = timeFormat.format(item.getNewsItem().getPubDate());
				holder.dateLine.setText(time);
				int color = item.getFeed().getColor();
				holder.colorMarker.setBackgroundColor(color);
				// The marker strip always shows the feed color; the second color view turns black
				// for marked items.
				holder.colorView.setBackgroundColor(isHeader ? Color.BLACK : color);
				
				return convertView;
			}
		
			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				position.setIndex(childPosition);
				position.setSheet(groupPosition);
				return getNewsModel().getNewsSections().itemAt(position);
			}
		};
		
	}
	
	/**
	 * Maps the top visible row to a chart data index and moves the crosshair there, passing this
	 * controller as source. Nothing happens while the scroll lock is set.
	 */
	public void updateCurrentPosition() {

		if (!isScrollLocked()) {
			int position = expandableList.getScrollY();
			SheetPosition selectedPos =null;
			// At the first row the crosshair is reset to 0 instead, provided there are items and
			// it is not already there.
			if (expandableList.getFirstVisiblePosition() > 0) {
				
				int selectedPosition = expandableList.getFirstVisiblePosition();
				long pos = expandableList.getExpandableListPosition(selectedPosition);
				// the top row is almost scrolled out, so use the next one
				if (expandableList.getChildAt(0).getBottom() < 30 && expandableList.getCount() > pos + 1) {
					pos++;
				}
				int type = ExpandableListView.getPackedPositionType(pos);
				int child = 0;
				int group = 0;
				// A child row gives its group and child, a group header gives its group with child
				// 0, and any other type falls back to 0, 0.
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

						group = ExpandableListView.getPackedPositionGroup(pos);
						child = ExpandableListView.getPackedPositionChild(pos);
				}	 else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
						group = ExpandableListView.getPackedPositionGroup(pos);
				}
				tmpPosition.setIndex(child);
				tmpPosition.setSheet(group);
				selectedPos = tmpPosition;
			} else {
				
				if (getNewsModel().getNewsSections() != null 	) {
					
					int count = getNewsModel().getNewsSections().getItemCount();
					if (count > 0  && getNewsModel().getCrosshairIndex() != 0 ) {
						getNewsModel().moveCrosshair(0, this);
					}
				}
			}
			try {
				if (selectedPos != null) {
					
					if (getNewsModel().getNewsSections() != null && getNewsModel().getChartIndex() != null) {
						// The section position becomes a flat item index, then findIndexAfter
						// turns it into a chart data index; the crosshair moves only when that
						// index differs from the current one.
						int index = getNewsModel().getNewsSections().toItemIndex(selectedPos);
							int dataIndex = getNewsModel().getChartIndex().findIndexAfter(index);
							if (dataIndex != getNewsModel().getCrosshairIndex() ) {
								getNewsModel().moveCrosshair(dataIndex, this);
							}
					}
				}
			} catch (IndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
		}

	}
	
	/**
	 * The model's current quote, whose quote list groupTitle checks for configured feeds.
	 */
	protected Symbol getFeedCollection() {
		return getNewsModel().getQuote();
	}
	
	/**
	 * Expands every group after repainting so newly loaded sections show their items;
	 * refreshListView only repaints and leaves expansion as it is.
	 */
	public void  refreshAdapter() {

		adapter.notifyDataSetChanged();
		ListViewHelper.expandAllGroups(expandableList);
	}

	private void refreshListView() {
		adapter.notifyDataSetChanged();
	}

	public BaseExpandableListAdapter getAdapter() {
		return adapter;
	}

	public boolean isCustomLoading() {
		return customLoading;
	}

	public void setCustomLoading(boolean customLoading) {
		this.customLoading = customLoading;
	}

	public boolean isScrollLocked() {
		return scrollLocked;
	}

	public void setScrollLocked(boolean lockScroll) {
		this.scrollLocked = lockScroll;
	}

	private static class NewsItemViewHolder {
		TextView description;
		TextView dateLine;
		View colorMarker;
		View colorView;
	}

	public PullToRefreshExpandableListView getPullToRefreshList() {
		return pullToRefreshList;
	}
	
	/**
	 * All model and activity access goes through here; the cast throws if the current activity is
	 * not a MainActivity.
	 */
	private MainActivity getMainActivity() {
		return (MainActivity) AppContext.getCurrentActivity();
	}
}
