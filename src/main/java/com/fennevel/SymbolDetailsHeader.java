/*
 * Drives the quote header of the symbol-details screen. It looks up its views once, shows the
 * current Symbol's name, price, change, volumes and day range, and redraws them on each prices
 * event. A property decides whether it shows a downloaded intraday chart image or a
 * SymbolDetailsHeaderChart bound to its own ChartController. refresh calls onSecuritySelected,
 * which subscribes to price events and starts the chart-refresh timer, then showSecurity, which
 * fills the views and starts an image download. Network loads run on worker threads and hand their
 * results back through runOnUiThread; unregisterPricesListener and stopChart undo the
 * subscription, timer and chart observers.
 */
package com.fennevel;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.cacharts.NoOpChartListener;
import com.fennevel.ssgen.commonobjc.cacharts.SymbolDetailsHeaderChart;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.AbbreviatedNumberFormatter;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.ChangeLabel;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.NumberFormatter;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ssgen.commonobjc.quotes.ColorPalette;
import com.fennevel.ssgen.commonobjc.quotes.PricesUpdatedEvent;
import com.fennevel.ssgen.commonobjc.quotes.RemoteImageLoader;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SymbolDetailsHeader {
	/**
	 * The current chart-refresh timer; older timers compare themselves with it and cancel
	 * themselves.
	 */
	private Timer refreshTimer;
	private TextView priceView;
	private Symbol security;
	private TextView avgVolumeView;
	private ChangeLabel quoteUpdater;
	private ProgressBar loadingProgress;
	private View loadingPane;
	private TextView volumeView;
	private TextView changeView;
	private TextView companyNameView;
	private TextView dayRangeView;
	private View chartPane;
	/**
	 * Set only in image-chart mode, to the intraday chart image. isChartVisible depends on it, so
	 * in custom-chart mode it stays null and both image loading and the refresh timer are skipped.
	 */
	private ImageView faviconView;
	private ImageView intradayImageView;
	private ChartModel selectionState;

	private static int chartCounter = 0;
	/**
	 * Shared by all instances; gives each timer a distinct id for the log line in onChartRefresh.
	 */
	private static int refreshSourceCounter = 0;

	/**
	 * Created only in custom-chart mode and null in image mode, which is why onSecuritySelected
	 * checks it.
	 */
	private ChartController chartSettings;
	private final SymbolDetailsHeaderChart customIntradayChart;
	
	/**
	 * Only the two chart views are null-checked. The other views found here are later used without
	 * checks, so the layout must contain them.
	 */
	public SymbolDetailsHeader(View rootView, ChartModel selectionState) {	
		this.selectionState = selectionState;
		setQuoteUpdater(new ChangeLabel());
		setCompanyNameView((TextView) rootView.findViewById(R.id.symbolDetailsCompanyName));
		setIntradayImageView((ImageView) rootView.findViewById(R.id.symbolDetailsSymbolFavicon));
		setLoadingProgress((ProgressBar) rootView.findViewById(R.id.symbolDetailsLoadingProgress));
		setAvgVolumeView((TextView) rootView.findViewById(R.id.symbolDetailsAvgVol));
		setVolumeView((TextView) rootView.findViewById(R.id.symbolDetailsVol));
		setPriceView((TextView) rootView.findViewById(R.id.symbolDetailsPricej));
		setChangeView((TextView) rootView.findViewById(R.id.symbolDetailsChangeText));
		setDayRangeView((TextView) rootView.findViewById(R.id.symbolDetailsDayRange));
		setLoadingPane(rootView.findViewById(R.id.symbolDetailsLoadingPane));
		
		ImageView intradayImage = (ImageView) rootView.findViewById(R.id.symbolDetailsIntradayChart);
		customIntradayChart = (SymbolDetailsHeaderChart)rootView.findViewById(R.id.symbolDetailsCustomIntradayChart);
		
		// Image mode (property default false) shows the image view and hides the custom chart;
		// otherwise the reverse applies. A tap listener is attached only when no detail pane is
		// shown at construction, and it checks again at tap time.
		if (isImageChartEnabled()) {
			if (intradayImage != null) {
				intradayImage.setVisibility(View.VISIBLE);
				if (!DetailPaneChecker.isDetailPaneShown(AppContext.getActivity()))
					intradayImage.setOnClickListener(createFullscreenClickListener());
				setFaviconView(intradayImage);
				setChartPane(intradayImage);
			} 
			if (customIntradayChart != null) customIntradayChart.setVisibility(View.GONE);
		} else {
			if (intradayImage != null) intradayImage.setVisibility(View.GONE);
			if (customIntradayChart != null) {
				customIntradayChart.setVisibility(View.VISIBLE);
				chartSettings = new ChartController();
				chartSettings.setInitialized(false);
				chartSettings.setBarRangeSilently(BarRange.BarRangeIntraday);
				customIntradayChart.bindController(chartSettings);
				// In custom-chart mode loadChartImage returns early, so this onResume callback is
				// what hides the loading pane.
				chartSettings.addListener(new NoOpChartListener() {
					@Override public void onResume() {
						hideLoadingPane();
					}
				});
				if (!DetailPaneChecker.isDetailPaneShown(AppContext.getActivity()))
					customIntradayChart.setOnClickListener(createFullscreenClickListener());
				setChartPane(customIntradayChart);
			} 
			
		}
	}
	

	/**
	 * Acts whenever the layout has the custom chart view, even in image mode where that view is
	 * hidden.
	 */
	public void stopChart() {
		if (customIntradayChart != null)
			customIntradayChart.unregisterObservers();
	}


	private boolean isImageChartEnabled() {
		return AppProperties.getBoolean("IntradayChartViewController.useImageChart", false);
	}

	private View.OnClickListener createFullscreenClickListener() {
		return new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (!DetailPaneChecker.isDetailPaneShown(AppContext.getActivity()))
					AppContext.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		};
	}

	/**
	 * Returns null unless the property (default false) is on, the symbol is on a special exchange
	 * and it has an encoded URL; the pattern's %s receives that URL. Callers in this class run it
	 * on a worker thread.
	 */
	public Bitmap loadGoogleIntradayChart(Symbol sym) {
		boolean gIntradayChartEnabled = AppProperties.getBoolean("gIntradayChart.enabled", false);
		Bitmap googleImage = null;
		if (gIntradayChartEnabled && sym.isSpecialExchange()) {
			String encodedUrl = sym.getEncodedUrl();
			if (encodedUrl != null) {
				String gIntradayUrlPattern = AppProperties.getString("gIntradayChart.url", "http://www.google.com/finance/chart?q=%s&tlf=12");
				String imageUrl = String.format(gIntradayUrlPattern, encodedUrl);
				googleImage = RemoteImageLoader.loadBitmap(imageUrl);
			}
		}
		return googleImage;
	}

	/**
	 * Enabled by default; the pattern's %s receives the encoded quote key, and the result of
	 * loadBitmap is returned, possibly null.
	 */
	public Bitmap loadYahooIntradayChart(Symbol sym) {
		boolean yIntradayChartEnabled = AppProperties.getBoolean("yIntradayChart.enabled", true);
		if (!yIntradayChartEnabled) return null;
		
		String yIntradayChartPattern = AppProperties.getString("yIntradayChart.url", "http://ichart.finance.yahoo.com/instrument/1.0/%s/chart;range=1d/image;size=239x110");
		String yImageUrl = String.format(yIntradayChartPattern, sym.getEncodedQuoteKey());
		Bitmap yahooImage = RemoteImageLoader.loadBitmap(yImageUrl);
		return yahooImage;
	}
	
	/**
	 * Runs on a worker thread. It uses the loadGoogleIntradayChart image, falls back to
	 * loadYahooIntradayChart when that is null, then sets the bitmap on the UI thread. The loading
	 * pane is hidden even when both images are null, so a failed load does not leave it showing.
	 */
	public void loadChartImage(final Symbol sym) {
		if (!isChartVisible()) return; 
		
		Bitmap googleImage = loadGoogleIntradayChart(sym);
		final Bitmap image = googleImage == null ? loadYahooIntradayChart(sym) : googleImage; 
		AppContext.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (image != null) 
					getFaviconView().setImageBitmap(image);
				hideLoadingPane();
			}
		});
	}

	public void hideLoadingPane() {
		getLoadingPane().setVisibility(View.GONE);
	}

	/**
	 * The order matters: onSecuritySelected subscribes first, and showSecurity may then skip its
	 * work if this symbol object is already shown.
	 */
	public void refresh() {
		Symbol sym = SymbolSelection.getInstance().getSelectedSymbol();
		onSecuritySelected(sym, selectionState);
		showSecurity(sym, selectionState);
	}
	
	public void onSecuritySelected(Symbol sym, Object state) {
		registerPricesListener();
		((MainActivity)AppContext.getActivity()).getStreamer().setPrioritySymbol(sym);
		
		if (chartSettings != null)
			chartSettings.loadRequest(SymbolSelection.getInstance());
	}

	public void showSecurity(final Symbol sym, Object state) {
		// The check is by reference, so an equal but distinct Symbol object is still redrawn.
		if (getSecurity() == sym) return; // already showing this security: nothing to do. 
		setSecurity(sym);			
		getCompanyNameView().setText(String.format("%s: %s", sym.getDisplayName(), sym.getCompanyName()));
		BitmapDrawable icon = (BitmapDrawable) sym.getIcon();
		if (icon != null) 
			getIntradayImageView().setImageBitmap(icon.getBitmap());
		// The pane stays visible until loadChartImage or the chart's onResume hides it.
		getLoadingPane().setVisibility(View.VISIBLE);
		if (isImageChartEnabled()) {
			new Thread(new Runnable() {
				public void run() {
					loadChartImage(sym);
				}
			}).start();
		}

		// These are placeholders: updateDisplay overwrites them only for positive volumes, so a
		// volume of 0 keeps showing "-".
		getAvgVolumeView().setText("-");
		getVolumeView().setText("-");

		updateDisplay();
	}

	public void updateDisplay() {
		Symbol s = getSecurity();
		// Requires a security to be set, because it is read here without a null check.
		getQuoteUpdater().update(s);
		
		AbbreviatedNumberFormatter abbrNumFormatter = new AbbreviatedNumberFormatter();
		long avgVolume = s.getAvgVolume();
		if (avgVolume > 0)
			getAvgVolumeView().setText(abbrNumFormatter.formatAbbreviated(avgVolume));
		
		long volume = s.getVolume();
		if (volume > 0) 
			getVolumeView().setText(abbrNumFormatter.formatAbbreviated(volume));

		boolean changeIsPositive = s.getChange() > 0;
		// A zero change does not count as positive and is drawn red.
		int fgColor = !changeIsPositive ? ColorPalette.getRed() : ColorPalette.getGreen();
		NumberFormatter numberFormatter = new NumberFormatter();
		getPriceView().setText(numberFormatter.formatValue(s));
		getChangeView().setText(numberFormatter.formatChange(s));
		getChangeView().setTextColor(fgColor);

		getCompanyNameView().setText(String.format("%s: %s", s.getDisplayName(), s.getCompanyName()));
		BitmapDrawable icon = (BitmapDrawable) s.getIcon();
		if (icon != null) 
			getIntradayImageView().setImageBitmap(icon.getBitmap());

		// Allows at most two fraction digits: a low of 101.5 and a high of 103.257 show as "101.5
		// - 103.26".
		DecimalFormat dayRangeFormat = new DecimalFormat();
		dayRangeFormat.setMaximumFractionDigits(2);
		getDayRangeView().setText(String.format("%s - %s", dayRangeFormat.format(new Double(s.getLow())), dayRangeFormat.format(new Double(s.getHigh()))));
	}

	private Listener pricesListener;
	
	/**
	 * Unsubscribes the previous listener before subscribing a new one, so repeated calls leave a
	 * single subscription. Each call also starts a new refresh timer, and the replaced timer
	 * cancels itself on its next run.
	 */
	public void registerPricesListener() {
		startChartRefreshTimer();
		if (pricesListener != null)
			EventBus.getInstance().unsubscribe(pricesListener, "PricesUpdateNotification", PricesUpdatedEvent.class);
		EventBus.getInstance().subscribe(createPricesListener(), "PricesUpdateNotification", PricesUpdatedEvent.class);
	}


	/**
	 * Stores the new listener in pricesListener so the next register or unregister call finds it;
	 * each event posts updateDisplay to the UI thread.
	 */
	private Listener createPricesListener() {
		pricesListener = new Listener() {
			@Override
			public void onEvent(Notification notification) {
				AppContext.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateDisplay();
					}
				});
			}
		};
		return pricesListener;
	}
		
	/**
	 * Cancels only the current timer. A timer replaced earlier cancels itself on its next run,
	 * because it no longer matches refreshTimer.
	 */
	public void unregisterPricesListener() {
		if (refreshTimer != null)
			refreshTimer.cancel();
		EventBus.getInstance().unsubscribe(pricesListener, "PricesUpdateNotification", PricesUpdatedEvent.class);
	}
	
	/**
	 * Fills gaps from the loaded price series when the quote's average volume or volume is zero.
	 * It writes the values back to the Symbol with the current time, so later updateDisplay calls
	 * show them too. Acts only while selectionState's quote equals the shown security.
	 */
	public void updatePriceFromSnapshot() {
		Symbol s = getSecurity();
		PriceSeries series = selectionState.getSeries();
		if (selectionState != null && selectionState.getQuote().equals(s) && series != null) {
			AbbreviatedNumberFormatter abbrNumFormatter = new AbbreviatedNumberFormatter();
			
			if (s.getAvgVolume() == 0) {
				double avgVolume = series.getAverageVolume();
				if (avgVolume > 0) {
					getAvgVolumeView().setText(abbrNumFormatter.formatAbbreviated(avgVolume));
					s.setAvgVolume((long) avgVolume, new Date());
				}
			}
			
			if (s.getVolume() == 0) {
				PriceBar lastBar = series.getLastBar();
				if (lastBar != null) {
					long volume = lastBar.getVolume();
					// The label is set even when the last bar's volume is zero, but only a
					// positive volume is stored on the symbol.
					getVolumeView().setText(abbrNumFormatter.formatAbbreviated(volume));
					if (volume > 0)
						s.setVolume(volume, new Date());
				}
			}
		}
	}
	
	/**
	 * Skipped when the chart image is not visible or refresh is turned off. The interval is text
	 * in seconds: the default "30.0" gives a 30000 ms period, and the first run happens at once
	 * with delay 0.
	 */
	public void startChartRefreshTimer() {
		if (!isChartVisible()) return;
		boolean isChartRefreshEnabled = AppProperties.getBoolean("symbolDetails.chartRefresh", true);
		if (!isChartRefreshEnabled) return;
		
		String defaultChartRefreshInterval = "30.0";
		final String chartRefreshInterval = AppProperties.getString("symbolDetails.intradayChart.refreshInterval", defaultChartRefreshInterval);
		final Timer timer = new Timer();
		refreshTimer = timer;
		// The task captures its own timer and id, so onChartRefresh can tell whether this timer is
		// still the current one.
		final int sourceId = refreshSourceCounter++;
		refreshTimer.schedule(new TimerTask() {
			@Override public void run() {
				onChartRefresh(timer, sourceId);
			}
		}, 0, (long) (NumberUtils.toFloat(chartRefreshInterval)*1000));
	}

		private boolean isChartVisible() {
			return faviconView != null && faviconView.getVisibility() == View.VISIBLE;
		}
		public void onChartRefresh(Timer task, int sourceId) {
			Log.i("STD", "chartRefreshSourceId:" + sourceId);
			// a timer that has been replaced by a newer one stops itself
			if (task != refreshTimer) {
				task.cancel();
				return;
			}
			
			final Symbol symbol = getSecurity();
			// Reloads only in image mode and while the symbol's quote source is trading; the
			// download runs on a new thread, off the timer thread.
			if (symbol != null && symbol.getQuoteSource().isTradingNow() && isImageChartEnabled()) {
				new Thread(new Runnable() {
					@Override public void run() {
						loadChartImage(symbol);
					}
				}).start();				
			}
		}
		
		
		
	
	public void setLoadingProgress(ProgressBar loadingProgress) {
		this.loadingProgress = loadingProgress;
	}

	public TextView getPriceView() {
		return priceView;
	}

	public void setPriceView(TextView priceView) {
		this.priceView = priceView;
	}

	public Symbol getSecurity() {
		return security;
	}

	public void setSecurity(Symbol security) {
		this.security = security;
	}

	public TextView getAvgVolumeView() {
		return avgVolumeView;
	}

	public void setAvgVolumeView(TextView avgVolumeView) {
		this.avgVolumeView = avgVolumeView;
	}

	public ChangeLabel getQuoteUpdater() {
		return quoteUpdater;
	}

	public void setQuoteUpdater(ChangeLabel quoteUpdater) {
		this.quoteUpdater = quoteUpdater;
	}

	public View getLoadingPane() {
		return loadingPane;
	}

	public void setLoadingPane(View loadingPane) {
		this.loadingPane = loadingPane;
	}

	public TextView getVolumeView() {
		return volumeView;
	}

	public void setVolumeView(TextView volumeView) {
		this.volumeView = volumeView;
	}

	public TextView getChangeView() {
		return changeView;
	}

	public void setChangeView(TextView changeView) {
		this.changeView = changeView;
	}

	public TextView getCompanyNameView() {
		return companyNameView;
	}

	public void setCompanyNameView(TextView companyNameView) {
		this.companyNameView = companyNameView;
	}

	public TextView getDayRangeView() {
		return dayRangeView;
	}

	public void setDayRangeView(TextView dayRange) {
		this.dayRangeView = dayRange;
	}

	public ImageView getFaviconView() {
		return faviconView;
	}

	public void setFaviconView(ImageView faviconView) {
		this.faviconView = faviconView;
	}
	public View getChartPane() {
		return chartPane;
	}

	public void setChartPane(View chartPane) {
		this.chartPane = chartPane;
	}

	public ImageView getIntradayImageView() {
		return intradayImageView;
	}

	public void setIntradayImageView(ImageView intradayImageView) {
		this.intradayImageView = intradayImageView;
	}
}
