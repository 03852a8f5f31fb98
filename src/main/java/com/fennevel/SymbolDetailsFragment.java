package com.fennevel;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;

/**
 * Hosts a landscape or portrait details view and, when caching is on, keeps it across view
 * recreation for reuse.
 */
public class SymbolDetailsFragment extends Fragment {

    private Context context;
	private DetailsView content;
	private View contentView;

	@Override
	public void onPause() {
		super.onPause();

		if (content != null) {
			content.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (content != null) {
			content.resume();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Without caching the content is always destroyed. With caching it is kept only in
		// single-pane mode when it fits the current orientation.
		if (content != null) {
			boolean destroy = true;

			if(isCacheViewsEnabled()) {
				// let's destroy unused views
				if (!DetailPaneChecker.isDetailPaneShown(getMainActivity())) {
					int orientation = getResources().getConfiguration().orientation;

					// a cached view built for the other orientation is of no further use
					if (orientation == Configuration.ORIENTATION_LANDSCAPE && content instanceof SymbolDetailsPage) {
						destroy = true;
					} else if(orientation == Configuration.ORIENTATION_PORTRAIT && content instanceof LandscapeSymbolDetailsFragment) {
						destroy = true;
					} else {
						destroy = false;
					}
				} else {
					destroy = true;
				}
			}

			if(destroy) {
				content.destroy();
				content = null;
			}
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (isCacheViewsEnabled() && !DetailPaneChecker.isDetailPaneShown(getMainActivity())) {
            // Popping back to the symbol list destroys any cached content, so it is not held after
            // leaving the details. Content is cached only without a detail pane (see onDestroyView);
            // a tablet's detail pane is under no such entry and keeps showing its content.
            FragmentPopListener.listenForPop(new FragmentPopListener.PopCallback() {
                @Override
                public void onPopped() {
                    if (content != null) {
                        content.destroy();
                        content = null;
                    }
                }
            }, getFragmentManager(), "symbolList");
        }

		boolean multiPane = DetailPaneChecker.isDetailPaneShown(getMainActivity());
		// A cached view is only reused when the container has the same context, so a view is never
		// moved into another activity.
		boolean sameInstance = container.getContext() == context;

		if (!multiPane && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (isCacheViewsEnabled() && contentView != null && content instanceof LandscapeSymbolDetailsFragment && sameInstance) {
                // we have already created the landscape view earlier, re-use it

                // we need to remove the view from the old parent container,
                ViewGroup parent = (ViewGroup) contentView.getParent();
                // A view can have only one parent, so it must be detached before it is returned
                // again.
                if (parent != null) parent.removeView(contentView);
            } else {
                // remove old content
                if(content != null) {
                    content.destroy();
                }

                // create content for landscape view
                context = container.getContext();
                content = new LandscapeSymbolDetailsFragment(this);
                contentView = content.createView(inflater, container, savedInstanceState);
            }

		} else {

            if (isCacheViewsEnabled() && contentView != null && content instanceof SymbolDetailsPage && sameInstance) {
                // we have already created the symbol details page earlier, re-use it

                // we need to remove the view from the old parent container,
                ViewGroup parent = (ViewGroup) contentView.getParent();
                if (parent != null) parent.removeView(contentView);

                SymbolDetailsPage details = (SymbolDetailsPage) content;
                // Reused pages reload their ads, since createView is skipped.
                details.refreshAds();
            } else {
                // remove old content
                if(content != null) {
                    content.destroy();
                }

                // create content for portrait view
                // create new page
                context = container.getContext();
                content = new SymbolDetailsPage(this);
                contentView = content.createView(inflater, container, savedInstanceState);
            }
		}

		return contentView;
	}

    /**
     * Server-controlled switch, on by default.
     */
    private boolean isCacheViewsEnabled() {
        return AppProperties.getBoolean("SymbolDetailsFragment.cacheViewsV2", true);
    }

    /**
     * The calls below land on the portrait page; the landscape chart has no tabs or links.
     */
    public void selectChartTab() {
        if (content instanceof SymbolDetailsPage) ((SymbolDetailsPage) content).selectChartTab();
    }

    public void openUrl(String url) {
        if (content instanceof SymbolDetailsPage) ((SymbolDetailsPage) content).openUrl(url);
    }

    public void loadHomepage() {
        if (content instanceof SymbolDetailsPage) ((SymbolDetailsPage) content).loadHomepage();
    }

    MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

}
