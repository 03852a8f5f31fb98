// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Android-PullToRefresh, served only as
// an apklib, not as a jar): a vertical layout holding a header label over a refreshable view. Pulling
// the view down from its top past the header's height and letting go starts a refresh: the header shows
// the refreshing label and the OnRefreshListener is called. setRefreshing() shows the refreshing state
// without calling the listener; onRefreshComplete() ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Fixed English text here, while the library takes its labels from string resources, so they
	 * follow the device language.
	 */
	private static final String PULL_LABEL = "Pull to refresh...";
	private static final String RELEASE_LABEL = "Release to refresh...";

	private final T refreshableView;
	private final TextView header;
	private final int headerHeight;
	private final int touchSlop;
	private OnRefreshListener<T> onRefreshListener;
	private CharSequence refreshingLabel = "Loading...";
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = (int) (48 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setVisibility(GONE);
		super.addView(header, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
		refreshableView = createRefreshableView(context, attrs);
		super.addView(refreshableView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its first row from the top, so a pull may start. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void setRefreshing() {
		refreshing = true;
		showHeader(refreshingLabel);
	}

	public final void onRefreshComplete() {
		refreshing = false;
		pulling = false;
		header.setVisibility(GONE);
	}

	public void setRefreshingLabel(CharSequence label) {
		refreshingLabel = label;
		if (refreshing) {
			header.setText(label);
		}
	}

	private void showHeader(CharSequence label) {
		header.setText(label);
		header.setVisibility(VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (refreshing) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && isReadyForPull() && event.getY() - downY > touchSlop) {
				pulling = true;
			}
			break;
		default:
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!pulling) {
			return false;
		}
		// Only the label changes here. The library instead moves its header and the list down with
		// the finger and springs them back on release.
		boolean pastHeader = event.getY() - downY > headerHeight;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			showHeader(pastHeader ? RELEASE_LABEL : PULL_LABEL);
			return true;
		case MotionEvent.ACTION_UP:
			pulling = false;
			if (pastHeader) {
				setRefreshing();
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(this);
				}
			} else {
				header.setVisibility(GONE);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			header.setVisibility(GONE);
			return true;
		default:
			return true;
		}
	}
}
