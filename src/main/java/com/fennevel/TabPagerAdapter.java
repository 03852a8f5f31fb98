/*
 * Keeps a TabHost and a ViewPager on the same position over one list of tab pages, where list
 * index N is both tab N and page N. addTab appends a page and its tab together; the pager then
 * asks instantiateItem for a page's view and destroyItem to remove it. Tapping a tab moves the
 * pager, and selecting a page switches the tab.
 */
package com.fennevel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class TabPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    private final Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    private TabHost.OnTabChangeListener tabChangeListener;

    static final class TabInfo {
        private final String tag;
        private final Bundle args;
        private final TabPage page;

        TabInfo(String tag, Bundle args, TabPage page) {
            this.tag = tag;
            this.args = args;
            this.page = page;
        }
    }

    /**
     * Registers itself as tab listener, pager adapter and page listener; the given listener is
     * called from onTabChanged with no null check, so it must not be null.
     */
    public TabPagerAdapter(android.support.v4.app.FragmentActivity activity, TabHost tabHost, ViewPager pager, TabHost.OnTabChangeListener tabChangeListener) {
        context = activity;
        this.tabHost = tabHost;
        this.viewPager = pager;
        this.tabChangeListener = tabChangeListener;
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
    }

	/**
	 * The page is destroyed even when the object is not a View, and position must still index the
	 * tab list.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object instanceof View) {
			container.removeView((View) object);
		}
		tabs.get(position).page.destroy();
	}
	
	/**
	 * Skips pages that report they are not attached, so each attached page gets one destroy call
	 * here.
	 */
	public void destroyActivePages() {
		for (TabInfo tabInfo : tabs) {
			if (tabInfo.page.isAttached()) {
				tabInfo.page.destroy();
			}
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		com.fennevel.TabPage page = tabs.get(position).page;
		View view = page.createView();
		container.addView(view);
		return view;
	}

    // A TabSpec needs a content factory; the pages themselves are shown by the ViewPager.
    public void addTab(TabHost.TabSpec tabSpec, TabPage page, Bundle args) {
        tabSpec.setContent(new TabContentFactory(context));
        String tag = tabSpec.getTag();

        // Appending here next to tabHost.addTab keeps tab and page indices equal;
        // notifyDataSetChanged then lets the pager see the new count.
        TabInfo info = new TabInfo(tag, args, page);
        tabs.add(info);
        tabHost.addTab(tabSpec);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
        // The outside listener is called for both user tab taps and page swipes, since onPageSelected changes
        // the tab too.
        tabChangeListener.onTabChanged(tabId);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    
    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(393216);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Pages are matched by identity with the view that instantiateItem returned.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
