/*
 * Hosts the app's main screen: a symbol list fragment plus, when the detail pane is shown, a
 * symbol details fragment, together with the tablet ad strip, server-driven message dialogs and
 * the price streamer. On a fresh start, onCreate adds the fragments, preloads the symbol
 * repository and groups, and starts background threads for the call-home reload and the trade
 * load. Shared detail state (selected symbol, group and chart controller) lives in the AppState
 * singleton, so it survives when no detail fragment exists. Event bus listeners are subscribed in
 * onCreate and unsubscribed in onDestroy. The streamer timer is started in onResume and stopped in
 * onPause.
 */
package com.fennevel;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.fennevel.R;
import com.fennevel.ads.AdProviderFactory;
import com.fennevel.purchases.BillingProvider;
import com.fennevel.custom.VisibilityFilterLinearLayout;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ssgen.commonobjc.domain.documents.sync.SyncManager;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeLoader;
import com.fennevel.ssgen.commonobjc.quotes.PricesUpdatedEvent;
import com.fennevel.ssgen.commonobjc.quotes.TradeSampler;
import com.fennevel.ssgen.commonobjc.utils.ConnectivityChecker;
import com.fennevel.ssgen.cell.DpUtil;

import java.util.Date;
import java.util.Locale;

public class MainActivity extends FragmentActivity {
	
	private com.fennevel.ssgen.commonobjc.quotes.PricesUpdatedEvent streamer;
	

	Thread.UncaughtExceptionHandler systemExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
	
	private SymbolListFragment masterFragment;
	
	private SymbolDetailsFragment detailFragment;
	
	private com.fennevel.ssgen.Listener serverPropsListener;
	
	private com.fennevel.ssgen.Listener symbolGroupsListener;
	
	private com.fennevel.ssgen.Listener iapListener;
	
	private Bundle extraBundle;
	
	private View popoverView;

	private SymbolListFragment.SymbolListListener masterListener;
	
	/**
	 * Static, so it is shared by every instance in the process: only the first onCreate in a
	 * process enables the ad manager, and later recreations such as rotations skip it.
	 */
	private static boolean sessionStarted = false;
	
	private com.thirdparty.ads.AdManager adManager;
	
	private FacebookAdHolder symbolListAdHelper = new FacebookAdHolder(AppProperties.getString("symbolListFbAdviewHelper.adID", "YOUR_FB_PLACEMENT_ID_SYMBOL_LIST"), this);
	
	private FacebookAdHolder symbolDetailAdHelper = new FacebookAdHolder(AppProperties.getString("symbolDetailFbAdviewHelper.adID", "YOUR_FB_PLACEMENT_ID_SYMBOL_DETAIL"), this);
	
	/**
	 * Set by the global layout listener while the on-screen keyboard appears to be open; the ad
	 * container filter reads it to refuse showing ads meanwhile.
	 */
	boolean popoverVisible = false;
	
	/*
	 * -----------------------------------------------------------------------
	 * 
	 * 
	 * 
	 * Lifecycle
	 */
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing handler gets the first chance at the result; only results it does not claim
		// reach the default fragment activity handling.
		Log.i("STD", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!BillingProvider.getInstance().getHandler().handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.i("STD", "onActivityResult handled by IABUtil.");
		}
	}
	
	
	/**
	 * Lets the current fragment intercept the back key; returning false means it did not consume
	 * the press, so the default back behaviour still runs.
	 */
	public interface BackPressHandler {
		public boolean handleBackPress();
	}
	
	/**
	 * Only one handler is held at a time; each setter call replaces the previous one, and null
	 * restores plain back handling.
	 */
	private BackPressHandler backPressHandler = null;

	public void setBackPressHandler(BackPressHandler backPressHandler) {
		this.backPressHandler = backPressHandler;
	}

	@Override
	public void onBackPressed() {
		if (backPressHandler == null) {
			super.onBackPressed();			
		} else {
			boolean hasHandled = backPressHandler.handleBackPress();
			if (!hasHandled) {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Starts at construction time, so before any touch it reports when the activity was created.
	 */
	private Date lastInteractionTime = new Date();
	
	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onUserInteraction()
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		// Android calls this for every key, touch or trackball event dispatched to the activity,
		// so the timestamp tracks any user input.
		this.lastInteractionTime = new Date();
	}
	
	/**
	 * Get the datetime of the last user interaction with the activity
	 */
	public Date getLastInteractionTime() {
		return this.lastInteractionTime;
	}
	
	@TargetApi(11)
	@Override
	public void onCreate(Bundle bundle) {
		// WebView remote debugging is turned on only for debuggable builds on KitKat or later,
		// where the API exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
		
		/* Preload the AsyncTask class */
		try {
			// Class.forName runs the class's static initialization on the calling thread, here the
			// main thread; any failure is swallowed so startup continues.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}
		
		java.lang.System.setProperty("http.agent", "");		
		
		AppContext.init(this);
		// Forces a US English default locale for all later locale-sensitive formatting in the
		// process.
		Locale.setDefault(new Locale("en", "US"));
		
		// The crash reporter becomes the default handler for every thread unless the property is
		// set to false; the upload URL can be overridden by the stacktrace.upload.url property.
		if(AppProperties.getBoolean("MainActivity.uploadCrashReportsV2", true)){
			final String defaultURL = "http://reports.example/android-bug-report/upload.php";
			String baseURL = AppProperties.getString("stacktrace.upload.url", defaultURL);
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(null, baseURL));
		}
		
		// Relies on the application object having installed the purchase handler in its own
		// onCreate, which runs before any activity is created.
		BillingProvider.getInstance().getHandler().setup();
		
		// Runs before super.onCreate so that AppState already holds the saved symbol and group
		// when the fragments are restored; a null bundle on first launch leaves the selection
		// untouched.
		restoreDetailSelection(bundle);
		
		super.onCreate(bundle);
		
		/* only start the session once! */
		this.adManager = new com.thirdparty.ads.AdManager(this);
		// The enable call runs on a throwaway background thread, so the main thread does not wait
		// for it.
		if(!sessionStarted){
			sessionStarted = true;
			new Thread(new Runnable() {					
				@Override
				public void run() {
					adManager.setEnabled(true);
				}
			}).start();
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.main);
		// Hides the action bar on Honeycomb and later, where one may exist even though the
		// no-title feature was requested.
		if (LayoutUtil.isHoneycombOrLater() && getActionBar() != null) {
			getActionBar().hide();
		}
		/* Prevent clicking on background */
		View backgroundView = findViewById(R.id.masterBackground);
		if (backgroundView != null) {
			backgroundView.setOnClickListener(createNoOpClickListener());
		}	
		
		this.popoverView = findViewById(R.id.mainMasterFragmentPopoverView);
		if (this.popoverView != null) {
			this.popoverView.setOnClickListener(createPopoverDismissListener());
		}
		
		//Show tablet ad container
		if(!TradeSampler.getInstance().isTradeAllowed() && AppProperties.getBoolean("MainActivity.useTabletAdContainer", true)){
			// Free users only: the listener clears the ad strip once a purchase unlocks trading.
			iapListener = createIapListener();
			EventBus.getInstance().subscribe(iapListener, "IAPPurchased", null);
			View adContainer = findViewById(R.id.tablet_adContainer);
			if(adContainer != null){
				
				if (adContainer instanceof VisibilityFilterLinearLayout) {
					//Keep ads hidden while the on-screen keyboard is shown
					VisibilityFilterLinearLayout.Filter premiumFilter = new VisibilityFilterLinearLayout.Filter() {
						@Override
						public boolean canShow() {
							// Ads may appear only while no keyboard is detected; hiding is always
							// permitted.
							return !popoverVisible;
						}
						@Override
						public boolean canHide() {
							return true;
						}
					};
					((VisibilityFilterLinearLayout)adContainer).setFilter(premiumFilter );						
				}
				
				// The ad is created with an empty completion callback and placed directly into the
				// container.
				AdProviderFactory.getAdProvider().createAd(new Runnable() {
					@Override
					public void run() {
						
					}
				}).showIn(adContainer);
				
				
				final View fragsView = findViewById(R.id.frags);
				if(fragsView != null) {
					fragsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					     @Override
					     public void onGlobalLayout() {
					    	 Rect r = new Rect();
					    	 fragsView.getWindowVisibleDisplayFrame(r);
					    	 // Compares the root view height with the bottom of the visible frame.
					    	 // Example: a root of 1920 px and a frame bottom of 1100 px give a
					    	 // difference of 820, above the 15% limit of 288, so the keyboard is
					    	 // treated as open and the ads are hidden.
					    	 int heightDiff = fragsView.getRootView().getHeight() - r.bottom;					    	 
					    	 if (heightDiff > (fragsView.getRootView().getHeight() * 0.15)) { // if more than 15% of the screen, its probably a keyboard...					    		 
					    		 // Acts only on changes in state, so repeated layout passes do not
					    		 // keep toggling the container.
					    		 if(!popoverVisible){
					    			 popoverVisible = true;
					    			 hideAdContainer();
					    		 }
					    	 } else if(popoverVisible){
					    		 popoverVisible = false;
					    		 showAdContainer();
					    	 }
					     }
					});
				}
			}
		}
		
		// Both listeners are kept in fields by their create methods, which lets onDestroy
		// unsubscribe the same objects.
		EventBus.getInstance().subscribe(createServerPropsListener(), "ServerPropsLoadedNotification", null);
		EventBus.getInstance().subscribe(createSymbolGroupsListener(), "SymbolGroupsDocumentReloadedNotification", null);
		
		/* Don't recreate fragments if they exist */
		if (getSupportFragmentManager().findFragmentById(R.id.mainMasterFragment) == null) {
			// The fragment manager restores existing fragments after recreation, so new ones are
			// built and the startup loads below run only when no master fragment exists yet.
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			this.masterFragment = new SymbolListFragment();
			t.add(R.id.mainMasterFragment, this.masterFragment);
			
			// The detail fragment is added only when the layout shows the detail pane, that is, on
			// the two-pane layout.
			if (DetailPaneChecker.isDetailPaneShown(this)) {
				this.detailFragment = new SymbolDetailsFragment();
				t.add(R.id.mainDetailFragment, this.detailFragment);
			}
			
			t.commit();
			
			// Both load before the call home starts, so that a first run's starter symbols exist when
			// it saves the default feeds to every symbol.
			// The repository is created first because the group manager's preload depends on it.
			SymbolRepository.getInstance();
			//preload symbol groups, the repository is loaded before
			SymbolGroupManager.getInstance();
			
			// Runs at minimum priority: it shows the offline dialog if needed and then reloads the
			// call-home data.
			Thread thread = new Thread(new Runnable() {				
				@Override
				public void run() {
					showNoConnectionDialog();
					new CallHomeTask().reload();
				}
			});
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
			
			// Trade loading runs at maximum priority on its own thread, in parallel with the call
			// home.
			Thread tradeLoader = new Thread(new Runnable() {			
				@Override
				public void run() {
					TradeLoader.getInstance().loadAllTrades();
				}
			});
			tradeLoader.setPriority(Thread.MAX_PRIORITY);
			tradeLoader.start();
			
			// Cloud sync starts unless the sscloud.enabled property is false.
			if(AppProperties.getBoolean("sscloud.enabled", true)){
				SyncManager.getInstance().start();
			}			
		} else {
			// On recreation, only the detail fragment reference is recovered from the fragment
			// manager; it stays null when no detail pane exists.
			this.detailFragment = (SymbolDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.mainDetailFragment);
		}
	}

	private com.fennevel.ssgen.Listener createIapListener() {
		return new com.fennevel.ssgen.Listener() {			
			@Override
			public void onEvent(Notification notification) {
				// The event alone is not enough: the ads are removed only if the purchase actually
				// made trading allowed.
				if(TradeSampler.getInstance().isTradeAllowed()){
					AppContext.getCurrent().runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							// Runs on the UI thread because it touches views; any error while
							// removing the ads is printed rather than thrown.
							try {
								ViewGroup adContainer = (ViewGroup) findViewById(R.id.tablet_adContainer);
								adContainer.removeAllViews();
							} catch (Throwable t){
								t.printStackTrace();
							}
						}
					});
				}
			}
		};
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isActionTaken = true;
		
		// In single-pane mode, back while locked to landscape switches to portrait and consumes
		// the key instead of leaving the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !DetailPaneChecker.isDetailPaneShown(AppContext.getCurrent()) && (AppContext.getCurrent().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
			AppContext.getCurrent().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			isActionTaken = super.onKeyDown(keyCode, event);
		}
		return isActionTaken;
	}

	private View.OnClickListener createPopoverDismissListener() {
		return new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Tapping the popover's own view dismisses it; showPopover is the only way it
				// becomes visible again.
				popoverView.setVisibility(View.GONE);
			}
		};
	}


	/**
	 * Consumes taps on the master background so they do not fall through to views behind it.
	 */
	private View.OnClickListener createNoOpClickListener() {
		return new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				/* NOOP */
			}
		};
	}
	
	public void showPopover() {
		this.popoverView.setVisibility(View.VISIBLE);
	}	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Ad views are destroyed only if they finished loading.
		if(getSymbolListAdHelper().isLoaded()){
			getSymbolListAdHelper().getAdView().destroy();
		}
		if(getSymbolDetailAdHelper().isLoaded()){
			getSymbolDetailAdHelper().getAdView().destroy();
		}
		
		BillingProvider.getInstance().getHandler().dispose();
		
		// Posted before unsubscribing, so other listeners still hear that this activity is going
		// away.
		EventBus.getInstance().post("MainActivityDestroy", this);
		EventBus.getInstance().unsubscribe(serverPropsListener, "ServerPropsLoadedNotification", null);
		EventBus.getInstance().unsubscribe(symbolGroupsListener, "SymbolGroupsDocumentReloadedNotification", null);
		if(iapListener != null){
			EventBus.getInstance().unsubscribe(iapListener, "IAPPurchased", null);
		}
		
		/* Remove fragments on destroy */
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		// Fragment references are cleared whether or not they were found, so this instance holds
		// none after destruction.
		if (masterFragment != null) {
			t.remove(masterFragment);
		}
		
		if (detailFragment != null && DetailPaneChecker.isDetailPaneShown(this)) {
			t.remove(detailFragment);
		}
		
		masterFragment = null;
		detailFragment = null;
	}
	
	protected void showNoConnectionDialog() {
		// Called from the background call-home thread; the connectivity check happens there, and
		// only the dialog itself is posted to the UI thread.
		if (!ConnectivityChecker.getInstance().isConnected()) {
			runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					// Skips the dialog when the activity is already finishing.
					if (!MainActivity.this.isFinishing()) {
						Resources resources = getResources();
						// The app name is looked up by resource name at run time and appears twice
						// in the message.
						CharSequence title = resources.getText(resources.getIdentifier("app_name", "string", getPackageName()));
						String message = String.format("%s requires a connection to the internet to access news and price data. \n\nPlease ensure you are connected the internet then try running %s again.", title, title);
						new AlertDialog.Builder(MainActivity.this)
							.setTitle("Not Connected")
							.setMessage(message)
							.setPositiveButton("OK", null)
							.create().show();
					}
				}
			});
		}
	}
    
    /**
	 * Creates a symbol groups listener that receives notifications when the symbol groups document is reloaded
	 */
    private com.fennevel.ssgen.Listener createSymbolGroupsListener(){
    	symbolGroupsListener = new com.fennevel.ssgen.Listener() {		
    		@Override
    		public void onEvent(Notification notification) {    			
    			showCloudSymbolsDialog(notification);
    		}
    	};
    	return symbolGroupsListener;
	 }
	 
	 public void showCloudSymbolsDialog(Notification notification) {
		// The icon is loaded and sized on the calling thread, which may be a bus thread; only
		// building and showing the dialog is moved to the UI thread.
		final Drawable icon =  getResources().getDrawable(R.drawable.cloudicon);
		int size = (int)DpUtil.dpToPx(50.0F);
		icon.setBounds (0, 0, size, size);
    	
		runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("Cloud Symbols Updated")
					.setIcon(icon)
					.setPositiveButton("OK", null)
					.create();
    			alertDialog.show();
    		}
    	});
	 }	
	
	/**
	 * Creates a listener for Messages
	 */
	private com.fennevel.ssgen.Listener createServerPropsListener(){
		
		// Fires when server properties load and decides on the UI thread between a server message
		// and the upgrade prompt.
		serverPropsListener = new Listener() {
			public void onEvent(Notification notification) {
				runOnUiThread(new Runnable() {
					public void run() {
						showMessage();
					}
				});
			}

			private void showMessage() {
				String messageId = AppProperties.getString("messageID", null);
				// The server message is shown only when a messageID exists and differs from the
				// one the user asked not to see again; otherwise the launch-count upsell is
				// considered.
				if (messageId == null || AppProperties.getString("dontShowMessageID", "").equals(messageId)) {
					if ((!BillingProvider.getInstance().getHandler().isPremium())) {
						// Example: with the defaults of threshold 40 and interval 20, launch
						// counts 40, 60 and 80 prompt for the upgrade, while 39 and 50 do not.
						int launchCount = NumberUtils.toInt(AppProperties.getString("launchCount", "1"));
						int launchThreshold = NumberUtils.toInt(AppProperties.getString("sub.upsellLaunchCountThreashold", "40"));
						int launchInterval = NumberUtils.toInt(AppProperties.getString("sub.upsellLaunchCountInterval", "20"));
									
						if ((launchCount >= launchThreshold) && (launchCount % launchInterval == 0)) {
							BillingProvider.getInstance().getHandler().requirePro("launchPrompt");
						}
					}					
				} else {
					// Turns literal backslash-n sequences in the stored text into real line
					// breaks.
					String message = org.apache.commons.lang3.StringUtils.replace(AppProperties.getString("messageText", null), "\\n", "\n");
					String title = AppProperties.getString("messageTitle", null);
					int actionCount = NumberUtils.toInt(AppProperties.getString("messageActionCount", null));
					// A missing or empty message text means no dialog at all.
					if( message != null && message.length() != 0){
						String cancelText = AppProperties.getString("messageCancelText", null);
						AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle(title)
							.setMessage(message)
							.setNeutralButton(cancelText, null).create();
						
						for (int i = 0; i < actionCount; i++) {
							// Button ids -1, -2 and -3 are Android's positive, negative and
							// neutral slots, so action 0 is positive, action 1 negative and action
							// 2 takes the neutral slot set by the cancel text; each label defaults
							// to OK.
							dialog.setButton(-i - 1, 
									AppProperties.getString(String.format("messageActionText%d", i), "OK"), 
									createMessageActionListener(i));
						}
						dialog.show();
					}
				}
			}
		};
		return serverPropsListener;
	}
	
	/**
	 * Save the selection of the detail fragment.
	 * 
	 * This captures both the symbol displayed, and the symbol group it is 
	 * displayed in. 
	 * 
	 *  This is done such that device "rotations" do not alter 
	 *  the user selection.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
 
		Symbol symbol;
		
		// The symbol is saved by name and the group by id, and restoreDetailSelection resolves
		// both back through their managers.
		symbol = this.getDetailSymbol();
		if (symbol != null) {
			outState.putString("detailSymbol", symbol.getSymbolName());
		}
		
		SymbolGroup detailSymbolGroup;
		
		detailSymbolGroup = this.getDetailSymbolGroup();
		if(detailSymbolGroup != null) {
			outState.putInt("detailSymbolGroup", detailSymbolGroup.getGroupId());
		}
	}

	/*
	 * 
	 * 
	 * -----------------------------------------------------------------------
	 * 
	 * 
	 *  Detail Selection
	 */
	/**
	 * Restore the detail selection from the saved instance state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		this.restoreDetailSelection(savedInstanceState);
	}
	
	private void restoreDetailSelection(Bundle savedInstanceState) {
		String symbolName;
		Symbol symbol;
		int symbolGroupId;
		SymbolGroup selectedSymbolGroup;
				
		if (savedInstanceState != null) {
			symbolName = (String) savedInstanceState.get("detailSymbol");			
			
			if (symbolName != null) {
				symbol = SymbolRepository.getInstance().getSymbolByName(symbolName);				
				setDetailSymbol(symbol);
			}
			
			// The key is checked because a missing int would otherwise read as 0.
			if(savedInstanceState.containsKey("detailSymbolGroup")) {
				symbolGroupId = savedInstanceState.getInt("detailSymbolGroup");	
				selectedSymbolGroup = SymbolGroupManager.getInstance().getGroupById(symbolGroupId);
				setDetailSymbolGroup(selectedSymbolGroup);
			}
		}
	}
	
	/*
	 * 
	 * 
	 * -----------------------------------------------------------------------
	 * 
	 * 
	 * 
	 * Polling lifecycle
	 */
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Off by default; onResume starts the streamer anyway, so this only adds an earlier start.
		if(AppProperties.getBoolean("startStreamer.onStart", false)){
			getStreamer().start2();
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Off by default; onPause already stops the timer.
		if(AppProperties.getBoolean("stopStreamer.onStop", false)){
			getStreamer().stopTimer();
		}
		
	}

	/**
	 * Resume polling on resume
	 */
	@Override
	protected void onResume() {
		
		// The foreground notification goes out and polling starts before super.onResume runs.
		EventBus.getInstance().post("ApplicationWillEnterForegroundNotification", this);
		
		getStreamer().start2();

		super.onResume();		
	}

	/**
	 * Stop polling on pause
	 */
	@Override
	protected void onPause() {
		
		// The background notification goes out and polling stops before super.onPause runs.
		EventBus.getInstance().post("ApplicationDidEnterBackgroundNotification", this);

		getStreamer().stopTimer();

		super.onPause();		
	}


	/*
	 * 
	 * 
	 * -----------------------------------------------------------------------
	 * 
	 * 
	 * 
	 * Model
	 * 
	 * The detail controller and symbol selection are kept in the AppState,
	 * so they are available even when the detailFragment is null.
	 */
	public SymbolGroup getDetailSymbolGroup() {
		// The selected group is stored in AppState under the account accessor.
		return AppState.getInstance().getAccount();
	}
	
	public void setDetailSymbolGroup(SymbolGroup symbolGroup) {
		AppState.getInstance().setAccount(symbolGroup);
	}
	
	/* If master listener is not set (perhaps because the master fragment has not yet been added)
	 * then we must return NO_OP_LISTENER object rather than null because client code calls getMasterListener()
	 * and expects a non-null reference. */
	public SymbolListFragment.SymbolListListener getMasterListener() {
		return masterListener == null ? SymbolListFragment.NO_OP_LISTENER : masterListener;
	}
	
	public void setMasterListener(SymbolListFragment.SymbolListListener masterListener) {
		this.masterListener = masterListener;
	}
	
	private DialogInterface.OnClickListener createMessageActionListener(final int i) {
		return new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The action index picks the URL property, for example messageActionUrl0 for the
				// first button.
				String key = String.format("messageActionUrl%d", i);
				String url = AppProperties.getString(key,"");
				
				Log.i("StdLog", String.format(key));
				Log.i("StdLog", url);
				
				// An empty or missing URL makes the button do nothing beyond closing the dialog.
				if(url.length()>0) {
					// The special value stores the current messageID as dismissed, so the same
					// message is suppressed on later loads.
					if (url.equals("dontShowMessageID")) {
						AppProperties.storeProperty("dontShowMessageID", AppProperties.getString("messageID", null));
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
				}
			}
		};
	}
	
    public ChartController getDetailController(){
    	return AppState.getInstance().getDataCache();
    }
	
	public Symbol getDetailSymbol() {
		return AppState.getInstance().getSymbol();
	}
	
	public void setDetailSymbol(Symbol symbol) {
		AppState.getInstance().setSymbol(symbol);		
		
		// A new request is given to the controller only when it has no quote yet; an already
		// loaded controller keeps its request.
		if( getDetailController().getQuote() == null ) {			
			getDetailController().setRequest(SymbolSelection.getInstance());
		}
	}
	
	/*
	 * 
	 * 
	 * -----------------------------------------------------------------------
	 * 
	 * 
	 * 
	 * Fragment interaction
	 */	
	public SymbolDetailsFragment getDetailFragment() {
		return this.detailFragment;
	}
	
	public void loadDetailUrl(String url) {
		// Null and empty URLs are ignored.
		if (org.apache.commons.lang3.StringUtils.isEmpty(url)) {
			return;
		} 
		
		// In two-pane mode the URL opens inside the detail fragment after the popover closes;
		// otherwise it goes to an external viewer.
		if (this.detailFragment != null) {
			if (this.popoverView != null) {
				this.popoverView.setVisibility(View.GONE);
			}
							
			this.detailFragment.openUrl(url);
		} else {
			// Any failure to start a viewer, such as an unparsable URL or no app to handle it, is
			// reported with a toast.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				Toast.makeText(this, "Cannot load... Something wrong with the URL.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public Bundle getExtraBundle() {
		// Created on first use and then shared, so callers read and write the same bundle.
		if (this.extraBundle == null) {
			this.extraBundle = new Bundle();
		}
		
		return this.extraBundle;
	}
	
	/**
	 * Refreshes the details view.
	 */
	public void refreshDetail() {
		// Does nothing while no symbol is selected.
		Symbol selected = SymbolSelection.getInstance().getSelectedSymbol();
		if (selected != null) {
			getDetailController().notifyDisplayChanged(selected);
			// Only when the controller holds no series does it load data and switch the detail
			// fragment, if there is one, to its chart tab.
			if (!getDetailController().hasSeries()) {
				getDetailController().loadRequest(SymbolSelection.getInstance());
				SymbolDetailsFragment f = getDetailFragment();
				if (f != null) {
					f.selectChartTab();
				}
			}
		}
	}
	
	public boolean isTablet() {
		return DetailPaneChecker.isDetailPaneShown(this);
	}
	
	public com.fennevel.ssgen.commonobjc.quotes.PricesUpdatedEvent getStreamer(){
		// Lazily created; every lifecycle method that reaches the streamer goes through this
		// getter, so all of them use the same instance.
		if(this.streamer == null){
			streamer = new PricesUpdatedEvent();
		}
		return streamer;
	}
	
	public FacebookAdHolder getSymbolListAdHelper() {
		return symbolListAdHelper;
	}
	
	public FacebookAdHolder getSymbolDetailAdHelper() {
		return symbolDetailAdHelper;
	}
	
	/**
	 * Called when keyboard on screen appears
	 */
	private void hideAdContainer() {
		View adContainer = findViewById(R.id.tablet_adContainer);
		if(adContainer != null){
			adContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called when keyboard on screen disappears
	 */
	private void showAdContainer() {
		// Trading is rechecked, so a purchase made while the keyboard was open does not bring the
		// ads back.
		if(!TradeSampler.getInstance().isTradeAllowed()){
			View adContainer = findViewById(R.id.tablet_adContainer);
			if(adContainer != null){
				adContainer.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	
}
