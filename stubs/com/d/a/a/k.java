// Stand-in for the tips overlay itself (a ShowcaseView-style library, not served here; the app uses only
// the shortened names com.d.a.a.k and its builder k.a_2). The overlay covers the activity's window with a
// dim layer and shows the tip's title and text in a box beside the target view, with an "OK" button.
// It calls its listener when shown and when hidden. Builder: a(b_2) target, a(String) title, b(String)
// text, a(int) style, a(f) listener, b() hide on a touch outside the box, a() build and show.
// k: d() whether it is showing, b() hide.
package com.d.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d.a.a.a.b_2;

public class k extends FrameLayout {
	private final View target;
	private final f listener;
	private final boolean hideOnTouchOutside;
	private final LinearLayout box;
	private boolean showing;

	private k(Activity activity, b_2 target, String title, String text, int style, f listener,
			boolean hideOnTouchOutside) {
		super(activity);
		this.target = target != null ? target.getView() : null;
		this.listener = listener;
		this.hideOnTouchOutside = hideOnTouchOutside;
		// The dim layer covers the whole window, target included. ShowcaseView leaves the target
		// visible through a cut-out, but nothing is cut or drawn around it here.
		setBackgroundColor(0xb0000000);
		Context themed = style != 0 ? new ContextThemeWrapper(activity, style) : activity;

		box = new LinearLayout(themed);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(0xff2a3f5f);
		int pad = dp(12);
		box.setPadding(pad, pad, pad, pad);
		TextView titleView = new TextView(themed);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(18);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		box.addView(titleView);
		TextView textView = new TextView(themed);
		textView.setText(text);
		textView.setTextColor(0xffe0e0e0);
		textView.setTextSize(15);
		box.addView(textView);
		Button ok = new Button(themed);
		ok.setText("OK");
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				b();
			}
		});
		LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		okParams.gravity = Gravity.END;
		box.addView(ok, okParams);
		addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private int dp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	private void show(Activity activity) {
		((ViewGroup) activity.getWindow().getDecorView()).addView(this,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		showing = true;
		if (listener != null) {
			listener.c(this);
		}
	}

	/** Puts the box just below the target, or above it when the target sits in the lower half. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (target == null || target.getWidth() == 0) {
			return;
		}
		int[] own = new int[2];
		int[] at = new int[2];
		getLocationInWindow(own);
		target.getLocationInWindow(at);
		int targetTop = at[1] - own[1];
		int y = targetTop + target.getHeight() / 2 < getHeight() / 2
				? targetTop + target.getHeight() : targetTop - box.getHeight();
		box.setTranslationY(Math.max(0, Math.min(y, getHeight() - box.getHeight())));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (hideOnTouchOutside) {
			float y = event.getY() - box.getTranslationY();
			boolean inBox = y >= box.getTop() && y < box.getBottom();
			if (event.getAction() == MotionEvent.ACTION_UP && !inBox) {
				b();
			}
		} else if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			listener.a(event);
		}
		return true;
	}

	/** Whether the tip is on screen. */
	public boolean d() {
		return showing;
	}

	/** Hides the tip. */
	public void b() {
		if (!showing) {
			return;
		}
		showing = false;
		if (listener != null) {
			listener.a(this);
		}
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		if (listener != null) {
			listener.b(this);
		}
	}

	public static class a_2 {
		private final Activity activity;
		private b_2 target;
		private String title;
		private String text;
		private int style;
		private f listener;
		private boolean hideOnTouchOutside;

		public a_2(Activity activity) {
			this.activity = activity;
		}

		public a_2 a(b_2 target) {
			this.target = target;
			return this;
		}

		public a_2 a(String title) {
			this.title = title;
			return this;
		}

		public a_2 b(String text) {
			this.text = text;
			return this;
		}

		public a_2 a(int style) {
			this.style = style;
			return this;
		}

		public a_2 a(f listener) {
			this.listener = listener;
			return this;
		}

		public a_2 b() {
			this.hideOnTouchOutside = true;
			return this;
		}

		public k a() {
			k showcase = new k(activity, target, title, text, style, listener, hideOnTouchOutside);
			showcase.show(activity);
			return showcase;
		}
	}
}
