// Stand-in for the outside ad network SDK's banner view (not served here), shortened in the app to com.c.a.g.
// A real View that shows a plain placeholder (a solid box with the word "Ad") and, on loadAd, tells its
// listener that it loaded (on the main thread, as the SDK does), so the app's own ad paths run.
// It fetches nothing and sends nothing.
package com.external.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements AdUnit {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AdSize adSize;
	private AdEventListener adListener;
	private boolean destroyed;

	/**
	 * The placement id is ignored here, while the SDK uses it to choose which ads to request.
	 */
	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		this.adSize = adSize;
	}

	public void setAdListener(AdEventListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && adListener != null) {
					adListener.onAdLoaded(AdView.this);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (adSize.getHeightDp() * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xc8, 0xd4, 0xe8));
		paint.setColor(Color.rgb(0x20, 0x30, 0x50));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getHeight() * 0.5f);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
	}
}
