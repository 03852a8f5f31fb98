// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served here).
// A real View that shows a plain placeholder (a solid box with the word "Ad") and, on loadAd, tells
// its listener that the ad loaded (on the main thread, as the SDK does), so the app's own ad paths run.
// It fetches nothing and sends nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdSize adSize = AdSize.BANNER;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Loads even though no ad unit id is kept (setAdUnitId stores nothing). The SDK's AdView
	 * throws IllegalStateException from loadAd when the size or unit id is unset.
	 */
	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.getWidthDp() < 0 ? MeasureSpec.getSize(widthMeasureSpec)
				: (int) (adSize.getWidthDp() * density);
		int height = (int) (adSize.getHeightDp() * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xd0, 0xd0, 0xd0));
		paint.setColor(Color.rgb(0x30, 0x30, 0x30));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getHeight() * 0.5f);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
	}
}
