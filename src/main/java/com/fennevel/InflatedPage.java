/*
 * Implements a tab page that inflates a layout resource each time a view is requested, with hooks
 * for subclasses after inflation and on release. createView runs the hook and then sets the
 * attached flag; destroy runs the release hook and then clears the flag, which isAttached reports.
 */
package com.fennevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class InflatedPage implements TabPage {

	private final Context context;
	private final int layoutId;
	private boolean attached;


	public InflatedPage(Context context, int layoutId) {
		this.context = context;
		this.layoutId = layoutId;
	}

	@Override
	public View createView() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated with no parent, so the caller must add it to a container itself.
		View view = inflater.inflate(layoutId, null);
		onViewInflated(inflater, view);
		setAttached(true);
    	return view;
	}

	private void setAttached(boolean attached) {
		this.attached = attached;
	}

	@Override
	public void destroy() {
		onRelease();
		setAttached(false);
	}
	
	protected void onRelease() {
	}

	public Context getContext() {
		return context;
	}
	
	protected void onViewInflated(LayoutInflater inflater, View view) {
	}

	@Override
	public boolean isAttached() {
		return attached;
	}

	
}
