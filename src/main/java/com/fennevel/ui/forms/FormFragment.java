/*
 * A dialog fragment that asks a FormViewProvider for its content view, passing itself as the host
 * and as both callback registries. Callbacks registered during view creation run when the dialog
 * is dismissed or cancelled, before the base class handles the event.
 */
package com.fennevel.ui.forms;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FormFragment extends DialogFragment implements CancelCallbackRegistry,DismissCallbackRegistry {
	
	private FormViewProvider provider;
	
	private ArrayList<Runnable> cancelCallbacks = new ArrayList<Runnable>();
	private ArrayList<Runnable> dismissCallbacks = new ArrayList<Runnable>();
	
	public void setProvider(FormViewProvider provider) {
		this.provider = provider;
	}
	
	/**
	 * Lazily calls createProvider, which returns null here; subclasses may override it, and a null
	 * provider yields no view.
	 */
	protected FormViewProvider getProvider () {
		if (provider == null)
			provider = createProvider();
		return provider;
	}
	
	protected FormViewProvider createProvider () {
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		FormViewProvider provider = this.getProvider();
		if (provider != null) {
			return provider.createView(inflater, container, savedInstanceState, this,this,this);
		}
		
		return null;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		runAll(dismissCallbacks);
		super.onDismiss(dialog);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		runAll(cancelCallbacks);
		super.onCancel(dialog);
	}
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Clears the list after running, so each registration runs once; callbacks registered again,
	 * as when a new view is created, run again later.
	 */
	public void runAll(List<Runnable> actions) {
		for (Runnable runnable : actions)
			runnable.run();
		actions.clear();
	}

	@Override
	public void addDismissCallback(Runnable runnable) {
		this.dismissCallbacks.add(runnable);
	}

	@Override
	public void addCancelCallback(Runnable runnable) {
		this.cancelCallbacks.add(runnable);		
	}
}
