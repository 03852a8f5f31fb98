/*
 * Shows and edits a two-group expandable list for the current symbol: group 0 (BOOKMARK_GROUP)
 * holds saved bookmark links, and the other group holds link templates, shown as links built for
 * the symbol when browsing or as raw templates when editing. addLink reloads every list from
 * FeedLink and LinkTemplate storage. Delete, move, add (through LinkEditorFragment and the
 * "ValidateAndSave" event) and import change only the in-memory lists and set dirty. saveChanges
 * writes them back, and onStop calls it when leaving edit mode. Event bus listeners are subscribed
 * in onViewInflated and must be removed in onRelease.
 */
package com.fennevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.purchases.BillingProvider;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.domain.FeedLink;
import com.fennevel.ssgen.commonobjc.domain.LinkTemplate;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ssgen.commonobjc.domain.documents.LinksDocument;
import com.fennevel.ssgen.commonobjc.quotes.FaviconCache;
import com.fennevel.ui.ListViewHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LinkEditorPanel extends InflatedPage implements FaviconCache.FaviconListener {

	/**
	 * Loaded lazily by getFallbackIcon the first time a link row has no favicon, then shared by
	 * every panel in the process; bindTemplate reads this field as it is.
	 */
	private static Drawable globeDrawable;
	/**
	 * Index of the bookmarks group; any other group index is handled as the templates group.
	 */
	protected static int BOOKMARK_GROUP = 0;
	/**
	 * Used by both the import and the template validation flows; each shows it on the UI thread
	 * and dismisses it from a finally block.
	 */
	protected ProgressDialog progressDialog;

	private LinkListAdapter adapter;
	/**
	 * Templates from LinkTemplate.loadAll plus any that were added or imported since the last
	 * reload.
	 */
	private ArrayList<LinkTemplate> templates;
	/**
	 * Saved links for the symbol, possibly preceded by a generated company-website link when none
	 * are saved.
	 */
	private ArrayList<FeedLink> bookmarks;
	/**
	 * Templates removed in the editor, kept until saveChanges deletes them from storage.
	 */
	private ArrayList<LinkTemplate> deletedTemplates;
	/**
	 * Links built from templates for the current symbol by buildBookmarkList; templates that fail
	 * to build are skipped, so positions here can differ from positions in templates.
	 */
	private ArrayList<FeedLink> visibleBookmarks;
	private FaviconCache imageLoader;
	/**
	 * Set by every edit; saveChanges writes nothing to storage unless it is true.
	 */
	private boolean dirty;
	/**
	 * Flat row index of the last clicked link across both groups; a template row counts after all
	 * bookmark rows.
	 */
	private int groupOffset;

	private ExpandableListView listView;
	private ArrayList<FeedLink> deletedBookmarks;

	private MainActivity activity;
	/**
	 * Rows picked while editing; replaced with an empty set whenever edit mode is switched.
	 */
	private Set<SheetPosition> selectedItems = new HashSet<SheetPosition>();

	private Button deleteButton;

	private Button moveUpButton;

	private Button moveDownButton;

	private View editButtonsBar;
	/**
	 * Switches the adapter between browse rows and edit rows with a trailing Add row per group.
	 */
	private boolean editing = false;

	private SymbolDetailsFragment host;

	/**
	 * Each listener is kept in a field so onRelease can unsubscribe the same instance it
	 * subscribed.
	 */
	private Listener validateListener;

	private Listener reloadListener;
	private Listener importListener;

	private Listener websiteListener;

	/**
	 * host supplies the fragment manager used to show the link editor dialog.
	 */
	public LinkEditorPanel(MainActivity activity, SymbolDetailsFragment host) {
		super(activity, R.layout.symbol_links);
		this.activity = activity;
		this.host = host;
	}

	@Override
	protected void onViewInflated(LayoutInflater inflater, View view) {
		setImageLoader(new FaviconCache());
		// Empty lists are created before the adapter is attached so that child counts can be
		// computed even when addLink finds no symbol and leaves them in place.
		setDeletedTemplates(new ArrayList<LinkTemplate>(10));
		setTemplates(new ArrayList<LinkTemplate>(10));
		setVisibleBookmarks(new ArrayList<FeedLink>(10));
		setDeletedBookmarks(new ArrayList<FeedLink>(10));
		setBookmarks(new ArrayList<FeedLink>(10));
		
		editButtonsBar = view.findViewById(R.id.list_editbuttons_bar);
		deleteButton = (Button) view.findViewById(R.id.delete);
		moveUpButton = (Button) view.findViewById(R.id.moveUp);
		moveDownButton = (Button) view.findViewById(R.id.moveDown);
		deleteButton.setOnClickListener(createDeleteClickListener());
		// The offsets -1 and 1 are passed on to SheetPosition.move as the step for the selected
		// row.
		moveUpButton.setOnClickListener(createMoveClickListener(-1));
		moveDownButton.setOnClickListener(createMoveClickListener(1));
		
		listView = (ExpandableListView) view.findViewById(R.id.symbolDetailsLinks);
		listView.setGroupIndicator(getContext().getResources().getDrawable(
		        R.drawable.custom_expander_group_holo_dark));

		adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(createChildClickListener());
		// Fills the lists for the current symbol; with no symbol nothing is loaded and both groups
		// stay empty.
		addLink(getCurrentSymbol());
		EventBus.getInstance().subscribe(
						createReloadListener(), "LinksDocumentReloadedNotification", LinksDocument.class);
		EventBus.getInstance().subscribe(
						createValidateListener(), "ValidateAndSave", null);
		EventBus.getInstance().subscribe(
						createImportListener(), "ImportFromLinkTemplatesJson", null);
		EventBus.getInstance().subscribe(
						createWebsiteListener(), "Symbol.companyWebsiteLoaded", null);
	}

	@Override
	public void onRelease() {
		// Topic and class must match the subscribe calls in onViewInflated or the listener stays
		// registered.
		EventBus.getInstance().unsubscribe(reloadListener, "LinksDocumentReloadedNotification", LinksDocument.class);
		EventBus.getInstance().unsubscribe(validateListener, "ValidateAndSave", null);
		EventBus.getInstance().unsubscribe(importListener, "ImportFromLinkTemplatesJson", null);
		EventBus.getInstance().unsubscribe(websiteListener, "Symbol.companyWebsiteLoaded", null);
	}

	private Listener createWebsiteListener() {
		return websiteListener = new Listener() {

			@Override
			public void onEvent(Notification notification) {
				// The notification data is a map whose "symbol" entry holds the symbol whose
				// website was loaded.
				final Symbol data = (Symbol) ((HashMap) notification.getData()).get("symbol");
				// Reloads only when the loaded symbol is the one shown; addLink is posted to the
				// UI thread because it notifies the adapter.
				if (getCurrentSymbol() != null && 
						data.getSymbolName().equals(getCurrentSymbol().getSymbolName())) {

					AppContext.getInstance().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							addLink(data);
						}});
				
				}
			}
			
		};
	}

	private Listener createImportListener() {
		return importListener = new Listener() {

			@Override
			public void onEvent(final Notification notification) {

				// The import runs on a new thread because HttpUtil.fetch performs the network
				// request.
				new Thread(new Runnable(){
					@Override
					public void run() {
						importTemplatesFromUrl((String) notification.getData());						
					}}).start();
			}
			
		};
	}

	/**
	 * Runs on the calling thread and posts every UI change to the UI thread. It fetches the JSON
	 * and parses it into templates. An empty result shows a failure alert. Otherwise the new
	 * templates are appended, the panel is marked dirty and the list is refreshed. A null response
	 * changes nothing. Any exception is logged and alerted. The progress dialog is dismissed in
	 * every case.
	 */
	public void importTemplatesFromUrl(final String url) {

		AppContext.getInstance().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				progressDialog = ProgressDialog.show(AppContext.getInstance(), "", 
						"Downloading & Importing...", true);					
			}});
	
		try {
	
			String json = HttpUtil.fetch(url);
			if (json != null) {
				final List<LinkTemplate> newTemplates = LinkTemplate.parseList(json);
				
				if (newTemplates.size() == 0) {
					AppContext.getInstance().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							new AlertDialog.Builder(AppContext.getInstance())
							   .setTitle("Template Load Failed")
							   .setMessage("Please check your feed address and try again.")
							   .setPositiveButton("OK", null)
							   .create().show();
						}});
				}
				else {
					AppContext.getInstance().runOnUiThread(new Runnable(){
	
						@Override
						public void run() {
							// Templates are appended on the UI thread so the list and the adapter
							// change together.
							for (LinkTemplate template : newTemplates) {
								getTemplates().add(template);
							}
	
							setDirty(true);
							refreshView();						
						}});
				}
			}
	
		} catch (Exception e) {
			Log.i("StdLog", String.format("Exception occured while loading link templates %s: %s Stacktrace:%s", url, e,
					Log.getStackTraceString(e)));
	
			AppContext.getInstance().runOnUiThread(new Runnable(){
	
				@Override
				public void run() {
					new AlertDialog.Builder(AppContext.getInstance())
					   .setTitle("Link Templates Import Failed")
					   .setMessage("Please check the address and try again.")
					   .setPositiveButton("OK", null)
					   .create().show();
				}});
		
			// The finally block still runs after this return, so the progress dialog is dismissed
			// on failure as well.
			return;
		}
		finally {
			AppContext.getInstance().runOnUiThread(new Runnable(){
	
				@Override
				public void run() {
					progressDialog.dismiss();					
				}});
		}
	}

	private View.OnClickListener createDeleteClickListener() {
		return new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				deleteSelected();				
			}};
	}

	private void deleteSelected() {
		
		// The selection is copied before clearing so the removal loop works from a fixed list.
		ArrayList<SheetPosition> toDelete = new ArrayList<SheetPosition>(selectedItems);
		selectedItems.clear();
		// Sorting orders the positions so the reverse loop below visits higher indexes before
		// lower ones; for bookmarks 1 and 3, index 3 goes first and index 1 still names the same
		// row.
		Collections.sort(toDelete);
		// remove from the end so the earlier indexes stay valid
		for (int i=toDelete.size()-1; i>-1; i--) {
			moveToDeleted(toDelete.get(i));
		}
		setDirty(true);
		adapter.notifyDataSetChanged();
		updateButtons();
	}

	/**
	 * Moves the row into the matching deleted list so saveChanges can remove it from storage; any
	 * group other than BOOKMARK_GROUP is treated as templates.
	 */
	private void moveToDeleted(SheetPosition sheetPosition) {
		if (sheetPosition.getSheet() == BOOKMARK_GROUP) {
			FeedLink template = getBookmarks().get(sheetPosition.getIndex());
			getBookmarks().remove(sheetPosition.getIndex());
			getDeletedBookmarks().add(template);
		} else {
			LinkTemplate template = getTemplates().get(sheetPosition.getIndex());
			getTemplates().remove(sheetPosition.getIndex());
			getDeletedTemplates().add(template);
		}
	}

	private View.OnClickListener createMoveClickListener(final int offset) {

		return new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				moveSelected(offset);				
			}};
	}

	@SuppressLint("NewApi")
	protected void moveSelected(int offset) {

		// updateButtons enables the move buttons only when exactly one row is selected, so the
		// first element is the only one.
		final SheetPosition position = selectedItems.toArray(new SheetPosition[0])[0];
		SheetPosition destination = position.move(offset,
				new SheetPosition.SheetLayout() {

					@Override
					public int sheetCount() {
						return 1;
					}

					@Override
					public int sheetSize(int sheetIndex) {
						return sheetIndex == BOOKMARK_GROUP ? getBookmarks().size() : getTemplates().size();
					}}, false);

		// The move is applied only when the destination index differs from the size of the row's group.
		if (destination.getIndex() != (position.getSheet() == BOOKMARK_GROUP ? getBookmarks().size() : getTemplates().size())) {
			@SuppressWarnings("rawtypes")
			ArrayList target;
			if (position.getSheet() == BOOKMARK_GROUP) {
				target = getBookmarks();
			}
			else {
				target = getTemplates();
			}
	
			// Removes the item and reinserts it at the destination in the same list; if move gives
			// index 1 for a bookmark at index 2, the list order changes from a,b,c to a,c,b.
			Object data = target.get(position.getIndex());
			target.remove(position.getIndex());
	
			target.add(destination.getIndex(), data);
			
			// The selection follows the moved row so repeated moves keep acting on the same item.
			getSelectedItems().clear();
			getSelectedItems().add(destination);
			setDirty(true);
			adapter.notifyDataSetChanged();
			// Converts group and child into the flat row number that the scrolling calls expect.
			long packedPosition = ExpandableListView.getPackedPositionForChild(destination.getSheet(), destination.getIndex());
			int flatListPosition = listView.getFlatListPosition(packedPosition);
			// smoothScrollToPositionFromTop exists from Honeycomb on; older versions jump with
			// setSelection instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				listView.smoothScrollToPositionFromTop(flatListPosition, 30, 0);
			else
		        listView.setSelection(flatListPosition);
		}
	}

	private Listener createReloadListener() {

		// Reloads every list for the current symbol when the links document is reloaded.
		return reloadListener = new Listener() {
			
			@Override
			public void onEvent(Notification notification) {
				addLink(getCurrentSymbol());
			}
		};
	}

	/**
	 * Rebuilds the panel for the given symbol and does nothing when it is null. All five lists are
	 * replaced, so unsaved edits and pending deletions are dropped. Saved links come from
	 * FeedLink.findBySymbol and templates from LinkTemplate.loadAll. The visible links are then
	 * rebuilt and the list is redrawn.
	 */
	public void addLink(final Symbol symbol) {
		
		if (symbol != null) {
			if (symbol.hasFavicon() == false) {
				Symbol.queueFavicon(new Symbol.FaviconListener() {

					@Override
					public void onFaviconsLoaded() {
					}}, symbol);
			}
			setDeletedTemplates(new ArrayList<LinkTemplate>(10));
			setTemplates(new ArrayList<LinkTemplate>(10));
			setVisibleBookmarks(new ArrayList<FeedLink>(10));
			setDeletedBookmarks(new ArrayList<FeedLink>(10));
			setBookmarks(new ArrayList<FeedLink>(10));
			ArrayList<FeedLink> links = FeedLink.findBySymbol(symbol);
			boolean isCompanyWebsite = links.size() == 0; 
			if (links.size() == 0) {
				if (symbol.getCompanyWebsite() != null) {
					String url = symbol.getCompanyWebsite().startsWith("http://") ?
							symbol.getCompanyWebsite() :
									String.format("http://%s", symbol.getCompanyWebsite());
					String name = String.format("%s Website", symbol.getSymbolName());
					getBookmarks().add(FeedLink.create(name, url));
					setDirty(true);
				}
			}
			getBookmarks().addAll(links);
			
			List<LinkTemplate> loadAll = LinkTemplate.loadAll();
			getTemplates().addAll(loadAll);
			isCompanyWebsite &= getTemplates().size() == 0;

			buildBookmarkList();
			refreshView();
		}
	}

	/**
	 * Builds one link per template for the current symbol and returns the template indexes that
	 * produced no link. With three templates where the second fails, visibleBookmarks gets two
	 * links and the result is [1].
	 */
	public List<Integer> buildBookmarkList() {

		ArrayList<Integer> errorsIndexes = new ArrayList<Integer>(10);
		getVisibleBookmarks().clear();
		for (int i=0; i < getTemplates().size(); i++) {

			FeedLink link = getTemplates().get(i).buildLink(getCurrentSymbol());
			if (link != null) {
				getVisibleBookmarks().add(link);
			}
			else {
				errorsIndexes.add(i);
			}
		}

		return errorsIndexes;
	}

	public void refreshView() {
		adapter.notifyDataSetChanged();
		// Groups are expanded again after each data change so both groups stay open.
		ListViewHelper.expandAllGroups(listView);
	}

	/**
	 * In edit mode, a click on an existing row toggles its selection, and a click on the trailing
	 * Add row opens the editor for that group. Outside edit mode, the first six rows of each group
	 * open their link, and later rows do so only if the "linkClick" feature is enabled. The method
	 * always returns false.
	 */
	private ExpandableListView.OnChildClickListener createChildClickListener() {

		return new ExpandableListView.OnChildClickListener() {

					// Reused on every click and overwritten before it is read.
					private SheetPosition position = new SheetPosition(0, 0);

					@Override
					public boolean onChildClick(ExpandableListView parent, View v,
							int groupPosition, int childPosition, long id) {

						position.setIndex(childPosition);
						position.setSheet(groupPosition);
						if (isEditing()) {
	
							SheetPosition selectedPosition = new SheetPosition(childPosition, groupPosition);
							// the row after the last item is the "Add" row
							if (position.getSheet() == BOOKMARK_GROUP) {
								if (position.getIndex() < getBookmarks().size()) {
									toggleSelection(selectedPosition);
								} else {
									openEditor(false);
								}
							} else {
								if (position.getIndex() < getTemplates().size()) {
									toggleSelection(selectedPosition);
								} else {
									openEditor(true);
								}
							}
						}
						else if (childPosition < 6 || BillingProvider.getInstance().getHandler().isEnabled("linkClick")) {

							// For a template row, the bookmark count is added; with three
							// bookmarks, template row 2 gives an offset of 5.
							setGroupOffset(position.getIndex());
							String url;
							if (position.getSheet() == BOOKMARK_GROUP) {
								url = getBookmarks().get(position.getIndex()).getUrl();
							} else {

								setGroupOffset(getGroupOffset() + getBookmarks().size());
								// Outside edit mode the templates group shows built links, so the
								// URL comes from visibleBookmarks.
								url = getVisibleBookmarks().get(position.getIndex()).getUrl();
							}
						
							activity.loadDetailUrl(url);
						}

						return false;
					}

					// Opens LinkEditorFragment on the address tab for bookmarks or the template
					// tab for templates; its result returns through the "ValidateAndSave" event to
					// validateAndSave.
					private void openEditor(boolean template) {

						FragmentTransaction ft = host.getFragmentManager().beginTransaction();
						LinkEditorFragment dialogFrag = new LinkEditorFragment();

						dialogFrag.setAddressTab(!template);
						dialogFrag.show(ft, "templateEditor");
						// The panel is marked dirty as soon as the editor opens, before anything
						// is added.
						setDirty(true);
					}};
	}

	private Listener createValidateListener() {

		return validateListener = new Listener() {

			@Override
			public void onEvent(Notification notification) {
				// The event data is the editor fragment that requested the save.
				validateAndSave((LinkEditorFragment) notification.getData());
			}
		};
	}

	/**
	 * An address-tab result is added as a bookmark at once, with no network check. A template-tab
	 * result is checked first. Its fields build a test template and its URL for the current
	 * symbol, and that URL is fetched on the thread delivering the event. A null response shows an
	 * alert and leaves the editor open. Otherwise the editor closes and its template is appended.
	 * Exceptions from the fetch are not caught here.
	 */
	public void validateAndSave(final LinkEditorFragment editor) {
		
		if (editor.isAddressTab()) {
			editor.close();
			FeedLink link = editor.createLink();
			getBookmarks().add(link);
			setDirty(true);
			AppContext.getInstance().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					adapter.notifyDataSetChanged();						
				}});
		}
		else {
			AppContext.getInstance().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					String msg = editor.isAddressTab() ?
							"Validating Url..." : "Validating Template...";
					progressDialog = ProgressDialog.show(host.getActivity(), "", 
							msg, true);					
				}});
			
			try {

				String url = "";
				if (editor.isAddressTab() == false) {
					// This template exists only to produce the test URL; the stored template comes
					// from editor.createTemplate once the fetch succeeds.
					LinkTemplate template = new LinkTemplate();
					
					template.setTemplateText(editor.getAddressField().getText().toString());
					template.setActiveExchanges(CollectionUtils.copyOf(editor.getExchangeSet()));
					template.setReplacements(CollectionUtils.copyOf(editor.getReplacementMap()));
					url = template.buildUrl(getCurrentSymbol());
				}
				
				String content = HttpUtil.fetch(url);
				if (content == null) {
					AppContext.getInstance().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							new AlertDialog.Builder(host.getActivity())
							   .setTitle("Page Load Failed")
							   .setMessage("Please check your feed address and try again.")
							   .setPositiveButton("OK", null)
							   .create().show();
						}});
				}
				else {
					editor.close();
					LinkTemplate template = editor.createTemplate();
					getTemplates().add(template);
					setDirty(true);
					AppContext.getInstance().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							adapter.notifyDataSetChanged();						
						}});
				}
			} finally {
				// Dismisses the progress dialog whether the fetch succeeded, returned null or
				// threw.
				AppContext.getInstance().runOnUiThread(new Runnable(){

					@Override
					public void run() {
						progressDialog.dismiss();					
					}});
			}
		}
	}

	/**
	 * Redraws so applyRowColor shows the new selection state, then refreshes which buttons are
	 * enabled.
	 */
	private void toggleSelection(SheetPosition selectedPosition) {
		
		if (selectedItems.contains(selectedPosition)) {
			selectedItems.remove(selectedPosition);
		}
		else {
			selectedItems.add(selectedPosition);
		}
		
		adapter.notifyDataSetChanged();					
		updateButtons();
	}

	private void updateButtons() {

		// Delete needs at least one selected row, while moving needs exactly one.
		deleteButton.setEnabled(selectedItems.isEmpty() == false);
		moveUpButton.setEnabled(selectedItems.size() == 1);
		moveDownButton.setEnabled(selectedItems.size() == 1);
	}

	private LinkListAdapter createAdapter() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		return new LinkListAdapter(inflater);
	}

	/**
	 * Adapts the panel's lists to two groups. In edit mode each group ends with an Add row. The
	 * second group shows templates while editing and built links otherwise.
	 */
	private class LinkListAdapter extends BaseExpandableListAdapter {

		/**
		 * Scratch position reused by getChildView and getChild; each sets both fields before
		 * reading it.
		 */
		SheetPosition position = new SheetPosition(0,0);
		private LayoutInflater inflater;

		public LinkListAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are not stable because rows shift whenever items are added, removed or moved.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			TextView tv;
			// The holder is stored as the view tag so recycled header views reuse their text view.
			if (convertView == null) {

				tv = (TextView) inflater.inflate(R.layout.list_item_header, parent, false);
				IconTextHolder holder = new IconTextHolder();
				holder.textView = tv;
				tv.setTag(holder);
			} else {
				tv = ((IconTextHolder) convertView.getTag()).textView;
			}
			tv.setText(getGroupTitle(groupPosition));
			return tv;
		}

		private CharSequence getGroupTitle(int groupPosition) {

			// Throws if neither the detail controller nor the global selection has a symbol,
			// because getCurrentSymbol() is dereferenced directly.
			return groupPosition == BOOKMARK_GROUP ? String.format("Bookmarks for %s", getCurrentSymbol().getSymbolName()) : "Bookmark Templates"; 
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			// One group for bookmarks and one for templates.
			return 2;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupTitle(groupPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// while editing each group gets an extra "Add" row
			int extraCount = isEditing() ? 1 : 0;
			// For example, three bookmarks while editing give four rows, and five templates
			// outside edit mode with one failing to build give four rows.
			if (groupPosition == BOOKMARK_GROUP) {
				
				return extraCount + getBookmarks().size();
			}
			else {
				
				if (!isEditing()) {
					return extraCount + getVisibleBookmarks().size();
				}
				else {
					return extraCount + getTemplates().size();
				}
			}						
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			position.setIndex(childPosition);
			position.setSheet(groupPosition);
			View view;
			IconTextHolder holder;
			
			// Indexes at or past the list size are the Add rows that appear only in edit mode.
			if (position.getSheet() == BOOKMARK_GROUP) {
				if (position.getIndex() >= getBookmarks().size()) {
					view = createAddItem(convertView, parent, " Add Link", "ADD").rowView;
				} else {
					holder = createLinkItem(inflater, convertView, parent, "LINK");
					bindLink(position, holder);
					holder.applyIconToText();
					view = holder.rowView;
				}
			}
			else {
				if (position.getIndex() >= getTemplates().size()) {
					view = createAddItem(convertView, parent, " Add Link Template", "ADD").rowView;
				}
				else {
					holder = createLinkItem(inflater, convertView, parent, "LINK");
					if (isEditing()) {
						bindTemplate(position, holder);
					}
					else {
						bindLink(position, holder);
					}

					holder.applyIconToText();
					view = holder.rowView;
				}
			}

			return view;
		}

		private IconTextHolder createAddItem(View convertView,
                ViewGroup parent, CharSequence value, String tag) {
			
			IconTextHolder holder = ListViewHelper.createItemView(convertView, parent, android.R.layout.simple_list_item_1, tag);
			holder.textView.setText(value);
			// The plus icon is set only when the holder has none, so recycled Add rows keep the
			// icon they already have.
			if (holder.icon == null) {

				holder.icon = holder.textView.getContext().getResources().getDrawable(R.drawable.ic_action_plus);
				holder.applyIconToText();
			}
			return holder;
		}

		private IconTextHolder createLinkItem(LayoutInflater inflater, View convertView,
                ViewGroup parent, String tag) {
			
			return ListViewHelper.createItemViewWithSubtitle(convertView, parent, android.R.layout.simple_list_item_2, tag);
		}

		/**
		 * Fills a link row with name and host and asks the favicon cache for its icon, passing
		 * this panel so onFaviconLoaded can redraw once the icon arrives. Without an icon the row
		 * gets the globe drawable.
		 */
		private void bindLink(SheetPosition position, IconTextHolder holder) {
		
			FeedLink fm = (position.getSheet() == BOOKMARK_GROUP ? 
					getBookmarks() : getVisibleBookmarks()).get(position.getIndex());
	
			holder.textView.setText(" " + fm.getName());
			holder.secondaryTextView.setText(fm.getHost());
			try {
				holder.icon = getImageLoader().getFavicon(LinkEditorPanel.this, new URL(fm.getUrl()));
			} catch (MalformedURLException e) {
				Log.e("STD", "MalformedURLException", e);
			}
			
			applyRowColor(holder, position);

			if (holder.icon == null) {
				holder.icon = getFallbackIcon(holder.textView);
			}
		}

		private Drawable getFallbackIcon(TextView tv) {
			
			// Loaded once and cached in the static field for later rows.
			if (globeDrawable == null) {
				globeDrawable = activity.getResources().getDrawable(R.drawable.globe);
			}
			
			return globeDrawable;
		}

		/**
		 * Shows the template name and raw template text, and uses the favicon of the link the
		 * template builds for the current symbol; a template that builds no link gets no favicon.
		 */
		private void bindTemplate(SheetPosition position, IconTextHolder holder) {
			
			LinkTemplate template = getTemplates().get(position.getIndex());		
			holder.textView.setText(template.getName());
			holder.secondaryTextView.setText(template.getTemplate());
			if (position.getIndex() <= getVisibleBookmarks().size()) {
				FeedLink fm = template.buildLink(getSelectedTemplate());
				if (fm != null) {
					try {
						holder.icon = getImageLoader().getFavicon(LinkEditorPanel.this, new URL(fm.getUrl()));
					} catch (MalformedURLException e) {
						Log.e("STD", "MalformedURLException", e);
					}
				}
				else {
					holder.icon = null;
				}
			}
			else {
				holder.icon = null;
			}
			
			applyRowColor(holder, position);			
			if (holder.icon == null) {
				holder.icon = globeDrawable;
			}
		}

		private Symbol getSelectedTemplate() {
			return getCurrentSymbol();			
		}

		private ArrayList<FeedLink> getVisibleBookmarks() {
			return LinkEditorPanel.this.getVisibleBookmarks();
		}

		private ArrayList<LinkTemplate> getTemplates() {
			return LinkEditorPanel.this.getTemplates();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Encodes group and child into one id; group 1, child 4 gives 1004, and ids stay
			// distinct while a group has fewer than 1000 rows.
			return (1000*groupPosition) + childPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			
			position.setIndex(childPosition);
			position.setSheet(groupPosition);
			
			return groupPosition == 0 ?
					getTemplates().get(position.getIndex()) :
					(position.getSheet() == BOOKMARK_GROUP ?
							getBookmarks() : getVisibleBookmarks()).get(childPosition);
		}

	}

	public void startEditing() {
		// Turns on edit mode and shows the button bar; onStop reverses both.
		setAttached(true);
		editButtonsBar.setVisibility(View.VISIBLE);
	}

	public boolean isEditing() {
		return editing;
	}

	public void setAttached(boolean editing) {
		// Acts only on a real change: the selection is cleared and the adapter redrawn so child
		// counts switch between browse rows and edit rows with Add rows.
		boolean resetEditing = this.editing != editing;
		this.editing = editing;
		if (resetEditing) {
			selectedItems = new HashSet<SheetPosition>();
			adapter.notifyDataSetChanged();
			updateButtons();
		}
	}

	/**
	 * Writes nothing unless dirty. Deletions are applied before the saves, bookmarks are saved
	 * under the current symbol, and "LinkTemplatesChangedNotification" is posted last.
	 */
	public void saveChanges() {

		if (dirty  == true) {
			FeedLink.deleteAll(getDeletedBookmarks());
			FeedLink.saveAll(getBookmarks(), getCurrentSymbol());
			LinkTemplate.deleteAll(getDeletedTemplates());
			LinkTemplate.saveAll(getTemplates());
			EventBus.getInstance().post("LinkTemplatesChangedNotification", LinkTemplate.class);
		}
	}

	public void onStop() {
		// Leaving edit mode saves, reloads every list from storage so deleted lists and built
		// links start fresh, then clears the selection and hides the button bar.
		if (isEditing()) {
			saveChanges();
			addLink(getCurrentSymbol());
			setAttached(false);
			editButtonsBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Prefers the detail controller's quote. Otherwise it falls back to the globally selected
	 * symbol and points the detail controller at the selection when both a symbol and a group are
	 * selected. It can return null.
	 */
	protected Symbol getCurrentSymbol() {
		Symbol symbol = activity.getDetailController().getQuote();
		if (symbol == null) {
			symbol = SymbolSelection.getInstance().getSelectedSymbol();
			SymbolGroup group = SymbolSelection.getInstance().getSelectedGroup();
			if (symbol != null && group != null) {
				activity.getDetailController().setRequest(SymbolSelection.getInstance());
			}
		}
		
		return symbol;
	}

	public ArrayList<LinkTemplate> getTemplates() {
		return templates;
	}

	public void setTemplates(ArrayList<LinkTemplate> templates) {
		this.templates = templates;
	}

	public FaviconCache getImageLoader() {
		return imageLoader;
	}

	public void setImageLoader(FaviconCache imageLoader) {
		this.imageLoader = imageLoader;
	}

	public ArrayList<FeedLink> getBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(ArrayList<FeedLink> favorites) {
		this.bookmarks = favorites;
	}

	public ArrayList<LinkTemplate> getDeletedTemplates() {
		return deletedTemplates;
	}

	public void setDeletedTemplates(ArrayList<LinkTemplate> deletedFavorites) {
		this.deletedTemplates = deletedFavorites;
	}

	public void setDirty(boolean b) {
		dirty = b;
	}

	public int getGroupOffset() {
		return groupOffset;
	}

	public void setGroupOffset(int i) {
		groupOffset = i;
	}

	public ArrayList<FeedLink> getDeletedBookmarks() {
		return deletedBookmarks;
	}

	public void setDeletedBookmarks(ArrayList<FeedLink> deletedBookmarks) {
		this.deletedBookmarks = deletedBookmarks;
	}

	public ArrayList<FeedLink> getVisibleBookmarks() {
		return visibleBookmarks;
	}

	public void setVisibleBookmarks(ArrayList<FeedLink> visibleBookmarks) {
		this.visibleBookmarks = visibleBookmarks;
	}

	@Override
	public void onFaviconLoaded() {
		// Posted to the UI thread because the adapter may only be notified there.
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}});			
	}

	/**
	 * Grey takes priority over the selection accent: an unpurchased row at index 7 stays grey even
	 * when selected. The limit of six matches the free-click limit in the child click listener.
	 */
	private void applyRowColor(IconTextHolder holder, SheetPosition position) {
		
		// rows past the free limit are greyed out until purchased
		if (position.getIndex() >= 6 && BillingProvider.getInstance().getHandler().isPurchased() == false) {
			holder.rowView.setBackgroundColor(0xFFCCCCCC);
		}
		else if (selectedItems.contains(position)) {
			holder.rowView.setBackgroundColor(ListViewHelper.getAccentColor());
		}
		else {
			holder.rowView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public Set<SheetPosition> getSelectedItems() {
		return selectedItems;
	}
}
