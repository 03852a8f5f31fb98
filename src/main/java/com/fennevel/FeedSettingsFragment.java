/*
 * Shows a dialog where the current symbol's RSS feeds and the shared feed templates are edited in
 * one expandable list with two groups, and each group ends with an add row. Edits stay in memory.
 * loadData copies feeds and templates into lists. Tapping an add row opens FeedEditorFragment,
 * whose result comes back through EventBus subscriptions. Deleting moves items from the live lists
 * into the deleted lists. Only Done calls saveChanges, which writes the deletions and the current
 * lists and then posts a change notification; Cancel discards everything. Template imports run on
 * a background thread and hand their results to the UI thread before the lists are touched.
 */
package com.fennevel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.utils.ColorGenerator;
import com.fennevel.ui.ListViewHelper;
import com.fennevel.ui.fragments.FragmentHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedSettingsFragment extends DialogFragment {

	/**
	 * Group index of the feeds section. Every other group index is treated as templates, so the
	 * adapter's two groups are 0 for feeds and 1 for templates.
	 */
	private static int FEED_GROUP = 0;
	private static int TEMPLATE_GROUP = 1;
	/**
	 * Positions of the rows the user has toggled for deletion. Each entry is a separate
	 * SheetPosition, never the shared selection object, and deleteSelected empties the set.
	 */
	private Set<SheetPosition> selectedItems;
	/**
	 * These generators hand out row colours; loadData seeds each one from the colour of the last
	 * loaded item.
	 */
	private ColorGenerator feedColor;
	private ColorGenerator templateColor;
	/**
	 * Kept in fields so that onDestroy unsubscribes the same instances that onCreateView
	 * subscribed.
	 */
	private Listener newFeedListener;
	private Listener importListener;
	private ArrayList<Feed> feeds;
	private ArrayList<FeedTemplate> templates;
	/**
	 * Items removed in this session, held until saveChanges deletes them from storage; Cancel
	 * leaves them untouched.
	 */
	private ArrayList<Feed> deletedFeeds;
	private ArrayList<FeedTemplate> deletedTemplates;
	private BaseExpandableListAdapter adapter;
    protected ProgressDialog progressDialog;
    private Button deleteButton;
    private View rootView;
    /**
     * One mutable position shared by getChildView, getChild and the child click listener. Each
     * writes the group and index into it before reading, so its value only holds right after that
     * write.
     */
    private SheetPosition selection;

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		// set dialog style
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		// Must run before the adapter is created, because the adapter's counts and rows read feeds
		// and templates directly. It also resets the selections and the deleted lists on every
		// view creation.
		loadData();
		rootView = aInflater.inflate(R.layout.news_feed_list_settings, aContainer, false);
		// set title to match symbol
		TextView titleView = (TextView)rootView.findViewById(R.id.title);
		titleView.setText(String.format("%s Feeds", getSettings().getSymbolName()));

		// setup button actions
		((Button)rootView.findViewById(R.id.done)).setOnClickListener(createDoneListener());
		((Button)rootView.findViewById(R.id.cancel)).setOnClickListener(createCancelListener());
		deleteButton = (Button)rootView.findViewById(R.id.delete);
		deleteButton.setOnClickListener(createDeleteListener());

		// start with both sources expanded
		ExpandableListView listView = (ExpandableListView)rootView.findViewById(R.id.expandableListView);
        listView.setGroupIndicator(this.getActivity().getResources().getDrawable(R.drawable.custom_expander_group_holo_dark));

		listView.setOnChildClickListener(createChildClickListener());
		ExpandableListAdapter adapter = createAdapter();
		listView.setAdapter(adapter);
		ListViewHelper.expandAllGroups(listView);
		
		// Subscribes each time the view is created; onDestroy removes the subscriptions. The
		// editor posts these events with itself as the notification object.
		EventBus.getInstance().subscribe(importListener(),
				"ImportFromFeedTemplatesJson",
				null);
		EventBus.getInstance().subscribe(newFeedListener(), 
				"AddNewFeedOrTemplate", 
				null);
		return rootView;
	}

	private Listener newFeedListener() {
		this.newFeedListener = new Listener() {
			@Override
			public void onEvent(Notification aNotification) {
				// The editor decides the item type. On the address tab it builds a Feed coloured
				// from the feed generator; otherwise it builds a FeedTemplate, which addTemplate
				// colours. An editor that isn't modified adds nothing.
				FeedEditorFragment editor = (FeedEditorFragment)aNotification.getObject();
				if (!editor.isModified()) return;
				
				if (editor.isAddressTab()) {
					Feed feed = editor.createFeed();
					feed.setColor(getFeedColor().nextColor());
					getFeeds().add(feed);
				} else {
					FeedTemplate template = editor.createTemplate();
					addTemplate(template);
				}
				adapter.notifyDataSetChanged();
			}
		};
		return newFeedListener;
	}

	private Listener importListener() {
		this.importListener = new Listener() {
			@Override
			public void onEvent(Notification aNotification) {
				final FeedEditorFragment editor = (FeedEditorFragment)aNotification.getObject();
				// The download runs on a new thread because importFeedTemplates blocks on
				// HttpUtil.fetch.
				if (editor.getSelectedUrl()!=null)
                    new Thread(new Runnable() {
                        public void run() {
                            importFeedTemplates(editor.getSelectedUrl());
                        }
                    }).start();
			}
		};
		return importListener;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unsubscribe(importListener,
                "ImportFromFeedTemplatesJson",
                null);
        EventBus.getInstance().unsubscribe(newFeedListener,
                "AddNewFeedOrTemplate",
                null);

    }

    /**
     * Builds one string per template from ValueCodec.format of its base map; two templates count
     * as duplicates when these strings are equal.
     */
    public Set<String> getTemplateKeys() {
        Set<String> set = new HashSet<String>(10);
        for (FeedTemplate template : getTemplates())
            set.add(ValueCodec.format(template.toBaseMap()));

        return set;
    }

	/**
	 * Runs on a worker thread, so the progress dialog, the alerts and the list changes are all
	 * posted to the UI thread. A null download returns without an alert, while an empty parse
	 * result or any exception shows the load-failed alert; the finally block posts the dialog's
	 * dismissal on every path.
	 */
	public void importFeedTemplates(final String aTemplateUrl) {
        // show user something is happening
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = ProgressDialog.show(FeedSettingsFragment.this.getActivity(), "", "Downloading & Importing...", true);
            }
        });

        try {
			String text = HttpUtil.fetch(aTemplateUrl);
			if (text == null) return;
			final List<FeedTemplate> templates = FeedTemplate.parseFeedTemplates(text);
			if (templates.size()==0) {
                AppContext.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(getActivity()).
                                setTitle("Feed Load Failed").
                                setMessage("Please check your feed address and try again.").
                                setPositiveButton("OK", null).
                                create().show();
                    }
                });

            } else {
				AppContext.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// avoid dups
						boolean duplicates = false;
						// Existing keys are collected once, before the loop. An incoming template
						// whose key is already present is skipped and flagged; the rest are added
						// with the next template colour.
						Set<String> existing = getTemplateKeys();
						for (FeedTemplate template : templates) {
							String key = ValueCodec.format(template.toBaseMap());
							if (existing.contains(key)) {
								duplicates = true;
								continue;
							} else {
								addTemplate(template);
							}
						}
						// One refresh after all additions, then a single alert if any template was
						// skipped.
						adapter.notifyDataSetChanged();
						if (duplicates) {
							// tell user
							new AlertDialog.Builder(getActivity()).
								setTitle("Import Results").
								setMessage("Some of the templates already exist and were not imported.").
								setPositiveButton("OK", null).
								create().show();
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e("StdLog", String.format("Exception occured while loading feed templates %s", aTemplateUrl), e);
            // tell user
            AppContext.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(getActivity()).
                            setTitle("Feed Load Failed").
                            setMessage("Please check your feed address and try again.").
                            setPositiveButton("OK", null).
                            create().show();
                }
            });

        } finally {
            // remove message
            AppContext.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            });

        }
	}

	public void addTemplate(FeedTemplate aFeedTemplate) {
		// Every template added here, whether from the editor or from an import, gets the next
		// template colour before it joins the list.
		aFeedTemplate.setColor(getTemplateColor().nextColor());
		getTemplates().add(aFeedTemplate);
	}

	private View.OnClickListener createDeleteListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteSelected();
			}
		};
	}

	/**
	 * Feed colours get a minimum saturation of 0.45 and a minimum value of 0.25, while template
	 * colours keep the generator defaults. The pending feed list is copied into a new ArrayList,
	 * and a null list becomes empty.
	 */
	private void loadData() {
		setDeletedTemplates(new ArrayList<FeedTemplate>());
		setDeletedFeeds(new ArrayList<Feed>());
		selectedItems = new HashSet<SheetPosition>();
		setTemplateColor(new ColorGenerator());
		setFeedColor(new ColorGenerator());
		getFeedColor().setSaturationMin(.45f);
		getFeedColor().setValueMin(.25f);
		setTemplates(new ArrayList<FeedTemplate>(FeedTemplate.loadAll2()));
		List<Feed> feeds = getSettings().getPendingQuotes();
		setFeeds((feeds != null) ? new ArrayList<Feed>(feeds) : new ArrayList<Feed>());
		
		// Seeding from the last item's colour lets nextColor continue from there; an empty list
		// leaves its generator unseeded.
		if (getTemplates().size() > 0)
			getTemplateColor().setColor(CollectionUtils.lastOf(getTemplates()).getColor());
		if (getFeeds().size()>0)
			getFeedColor().setColor(CollectionUtils.lastOf(getFeeds()).getColor());
	}

	private ExpandableListAdapter createAdapter() {
		// Created here because the adapter and the click listener both write into it.
		selection = new SheetPosition(0, 0);
		adapter = new BaseExpandableListAdapter() {
			
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
			
			@Override
			public boolean hasStableIds() {
				// The stable ids come from getGroupId and getChildId.
				return true;
			}
			
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				TextView view = ListViewHelper.createHeaderView(groupPosition, isExpanded, convertView, parent);
				if (groupPosition==FEED_GROUP) {
					view.setText(String.format("RSS Feeds (%s)",getSettings().getSymbolName()));
				} else {
					view.setText("RSS Templates (All Symbols)");
				}
				return view;
			}
			
			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}
			
			@Override
			public int getGroupCount() {
				return 2;
			}
			
			@Override
			public Object getGroup(int groupPosition) {
				return groupPosition;
			}
			
			@Override
			public int getChildrenCount(int groupPosition) {
				// Adds one extra row per group for the add row. For example, with 2 feeds the feed
				// group has 3 children, and child 2 is the add row.
				return (groupPosition==FEED_GROUP) ? getFeeds().size()+1 : getTemplates().size()+1;
			}
			
			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				// Writes the row into the shared selection so that updateRowHighlight can look it
				// up in selectedItems.
				selection.setIndex(childPosition);
				selection.setSheet(groupPosition);
				if (selection.getSheet()==FEED_GROUP) { // feed groups			
					// Any index at or past the list size is the add row.
					if (selection.getIndex()>=getFeeds().size())
						return createAddRow(convertView, parent, " Add Feed Address", "ADD").rowView;
					IconTextHolder view = ListViewHelper.createItemViewWithSubtitle(convertView, parent, R.layout.feed_item, "FEED");
					Feed feed = feeds.get(selection.getIndex());
					// An empty name shows the URL as the title; the subtitle always shows the URL.
					view.textView.setText(feed.getName().length()==0 ? feed.getUrl() : feed.getName());
					view.secondaryTextView.setText(feed.getUrl());
					view.accessoryView.setBackgroundColor(feed.getColor());
					updateRowHighlight(view, selection);
					return view.rowView;
				} else {
					if (selection.getIndex()>=getTemplates().size())
						return createAddRow(convertView, parent, " Add Feed Address Template", "ADD").rowView;
					IconTextHolder view = ListViewHelper.createItemViewWithSubtitle(convertView, parent, R.layout.feed_item, "FEED");
					FeedTemplate template = templates.get(selection.getIndex());
					// Same fallback for templates: an empty name shows the template text instead.
					view.textView.setText(template.getName().length()==0 ? template.getTemplateText() : template.getName());
                    view.secondaryTextView.setText(template.getTemplateText());
					view.accessoryView.setBackgroundColor(template.getColor());
					updateRowHighlight(view, selection);
					return view.rowView;
				}
			}

			private IconTextHolder createAddRow(View aContainer, ViewGroup aParent, CharSequence aText, String aViewName) {
				IconTextHolder view = ListViewHelper.createItemView(aContainer, aParent, android.R.layout.simple_list_item_1, aViewName);
				view.textView.setText(aText);
				// The icon is attached only when the holder has none, so a holder that already
				// carries one is left as it is.
				if (view.icon == null) {
					view.icon = view.textView.getContext().getResources().getDrawable(R.drawable.ic_action_plus);
					view.applyIconToText();
				}
				return view;
			}
			
			@Override
			public long getChildId(int groupPosition, int childPosition) {
				// For example, group 1, child 3 gives 1003; ids stay distinct while a group has
				// fewer than 1000 children.
				return groupPosition*1000+childPosition;
			}
			
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				selection.setIndex(childPosition);
				selection.setSheet(groupPosition);
				if (selection.getSheet()==FEED_GROUP) { // feed groups			
					// The add row is represented by its label string rather than by a model
					// object.
					return (selection.getIndex()>=getFeeds().size()) ? "Add Feed Address" : feeds.get(selection.getIndex());
				} else {
					return (selection.getIndex()>=getTemplates().size()) ? "Add Feed Address Template" : templates.get(selection.getIndex());
				}
			}
		};
		return adapter;
	}
	
	private ExpandableListView.OnChildClickListener createChildClickListener() {
		return new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long aId) {
				selection.setIndex(childPosition);
				selection.setSheet(groupPosition);
				// A fresh position goes into selectedItems because selection is rewritten on every
				// adapter call and would change while inside the set.
				SheetPosition pos = new SheetPosition(childPosition, groupPosition);
				
				if (selection.getSheet()==FEED_GROUP) { // feed groups
					if (selection.getIndex()>=getFeeds().size()) {
						showFeedEditor();
					} else {
						toggleSelection(pos);
					}
				} else {
					if (selection.getIndex()>=getTemplates().size()) {
						showTemplateEditor();
					} else {
						toggleSelection(pos);
					}
				}
				
				// Returning true marks the click as handled.
				return true;
			}
		};
	}

	private void toggleSelection(SheetPosition aPos) {
		if (selectedItems.contains(aPos))
			selectedItems.remove(aPos);
		else
			selectedItems.add(aPos);
		adapter.notifyDataSetChanged();
		// Delete is enabled only while at least one row is selected.
		deleteButton.setEnabled(!selectedItems.isEmpty());
	}

	private View.OnClickListener createDoneListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View aV) {
				// Saves before closing, since closing the fragment drops the in-memory lists.
				saveChanges();
				FragmentHelper.closeFragment(FeedSettingsFragment.this);
			}
		};
	}

	/**
	 * Deletions go first, then the full template list, then each feed for the symbol. The pending
	 * quotes are cleared after the feeds are saved, and observers are told the templates changed.
	 */
	public void saveChanges() {
		/* save everything */
		Feed.removeFeedsForSymbol(getDeletedFeeds(), getSettings());
		FeedTemplate.deleteFeedTemplates(getDeletedTemplates());
		FeedTemplate.saveFeedTemplates(getTemplates());
		for (Feed feed : getFeeds()) {
			feed.saveToDatabase(getSettings());
		}
		getSettings().clearQuotes();
		// let observers know the templates changed
		EventBus.getInstance().post(
				"FeedTemplatesChangedNotification", 
				FeedTemplate.class);
	}

	private View.OnClickListener createCancelListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View aV) {
				FragmentHelper.closeFragment(FeedSettingsFragment.this);
			}
		};
	}

	public ArrayList<Feed> getDeletedFeeds() {
		return deletedFeeds;
	}

	public void setDeletedFeeds(ArrayList<Feed> aDeletedFeeds) {
		deletedFeeds = aDeletedFeeds;
	}

	public Symbol getSettings() {
		// The hosting activity is cast to MainActivity, so any other host throws
		// ClassCastException here.
		return ((MainActivity)this.getActivity()).getDetailSymbol();
	}

	public ColorGenerator getFeedColor() {
		return feedColor;
	}

	public void setFeedColor(ColorGenerator aFeedColor) {
		feedColor = aFeedColor;
	}

	public ArrayList<FeedTemplate> getDeletedTemplates() {
		return deletedTemplates;
	}

	public void setDeletedTemplates(ArrayList<FeedTemplate> aDeletedTemplates) {
		deletedTemplates = aDeletedTemplates;
	}

	public ColorGenerator getTemplateColor() {
		return templateColor;
	}

	public void setTemplateColor(ColorGenerator aTemplateColor) {
		templateColor = aTemplateColor;
	}

	public ArrayList<Feed> getFeeds() {
		return feeds;
	}

	public void setFeeds(ArrayList<Feed> aFeeds) {
		feeds = aFeeds;
	}

	public ArrayList<FeedTemplate> getTemplates() {
		return templates;
	}

	public void setTemplates(ArrayList<FeedTemplate> aTemplates) {
		templates = aTemplates;
	}

	private void updateRowHighlight(IconTextHolder aRowView, SheetPosition aPos) {
		// Selected rows get the accent colour. Other rows are set to 0x0, which is fully
		// transparent, clearing any highlight the view carried before.
		if (selectedItems.contains(aPos))
			aRowView.rowView.setBackgroundColor(ListViewHelper.getAccentColor());
		else
			aRowView.rowView.setBackgroundColor(0x0);
	}

	private void deleteSelected() {
		// Copies and clears the selection first, since the positions are index-based and go stale
		// once rows are removed.
		ArrayList<SheetPosition> rows = new ArrayList<SheetPosition>(selectedItems);
		selectedItems.clear();
		Collections.sort(rows);
		// Walks the sorted positions from the end. Provided SheetPosition sorts larger indices
		// later within a group, each removal shifts only rows that are already gone. For example,
		// with feeds 1 and 3 selected, removing 3 first leaves index 1 pointing at the same feed.
		for (int i = rows.size()-1; i>-1; i--) {
			SheetPosition pos = rows.get(i);
			removeItem(pos);
		}
		adapter.notifyDataSetChanged();
	}

	private void removeItem(SheetPosition aPos) {
		// Removed items move to the deleted lists so that saveChanges can delete them from
		// storage.
		if (aPos.getSheet()==FEED_GROUP) {
			Feed feed = getFeeds().get(aPos.getIndex());
			getFeeds().remove(aPos.getIndex());
			getDeletedFeeds().add(feed);
		} else {
			FeedTemplate template = getTemplates().get(aPos.getIndex());
			getTemplates().remove(aPos.getIndex());
			getDeletedTemplates().add(template);
		}
	}

	private void showTemplateEditor() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		FeedEditorFragment f = new FeedEditorFragment();
		// The tab flag tells the editor which kind of item to build; newFeedListener reads it back
		// through isAddressTab.
		f.setAddressTab(false);
		f.show(transaction, "templateEditor");
	}
	
	private void showFeedEditor() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		FeedEditorFragment f = new FeedEditorFragment();
		f.setAddressTab(true);
		// Both editors are shown under the same tag, "templateEditor".
		f.show(transaction, "templateEditor");
	}

	
}
