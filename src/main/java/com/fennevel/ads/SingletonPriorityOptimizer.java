/*
 * One handler task, guarded by requestQueued, drives refresh and reposts itself. refresh sends a
 * request only when the app is in the foreground, the ad is stale, the user interacted recently,
 * the orientation matches and the optimizer is enabled; if any of these fails, it polls again
 * after reqInterval. Until the first fill the fallback unit is asked, and after that the priority
 * units in order. A fill replaces currentAd, is shown at once and queues the next refresh, while a
 * failure steps through the units. setEnabled moves lastFilledAt forward by the paused time so
 * that disabled periods do not age the ad.
 */
package com.fennevel.ads;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennevel.MainActivity;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.quotes.TradeSampler;

import java.util.Date;
import java.util.List;

/**
 * Keeps a single ad on display, refreshing it from the priority units
 * or from the fallback unit when no ad is loaded yet.
 */
public class SingletonPriorityOptimizer implements  AdDisplay, AdListener, Toggleable {
    private List<AdRequester> units;
    private AdRequester fallbackUnit;
    /**
     * Null until the first fill; while null, requests go to the fallback unit.
     */
    private AdDisplay currentAd;
    private Handler handler = new Handler();
    private Runnable refreshRunnable;
    private View adContainer;
    private int unitIndex;
    private int loadTry;
    /**
     * Set while a refresh task is posted or a request is outstanding; scheduleRequest ignores
     * calls while it is set.
     */
    private boolean requestQueued;
    /**
     * Time of the last fill; setEnabled moves it forward by the time spent disabled.
     */
    private Date lastFilledAt;
    private boolean adOpen;
    private boolean appInForeground;
    private boolean adsDisabled = false;
    /**
     * The Configuration orientation this instance serves.
     */
    private int orientation;
    private boolean enabled;
    /**
     * Start of the current disabled period, or null while enabled.
     */
    private Date pausedAt;
    private final Listener backgroundListener;
    private final Listener foregroundListener;
    
    {
        currentAd = null;
        unitIndex = 0;
        loadTry = 1;
        requestQueued = false;
        lastFilledAt = null;
        adOpen = false;
        appInForeground = true;
    }
    
    // tunable properties
    private final static int staleAfterMs  = AppProperties.getInt("AdPriorityOptimizer.staleAfterMs", 120000);
    /**
     * Default 20000 ms: how long a fill stays fresh, and the delay before the refresh queued after
     * a fill.
     */
    private final static int fallbackStaleAfterMs = AppProperties.getInt("AdPriorityOptimizer.staleAfterMs", 20000);
    /**
     * Polling and retry delay; default 500 ms.
     */
    private final static int reqInterval   = AppProperties.getInt("AdPriorityOptimizer.reqInterval", 500);
    private final static String ADPRIORITY = "AdPriority";
    private static int maxAttemptCount     = AppProperties.getInt("AdPriorityOptimizer.maxAttemptCount", 1);
 
    public SingletonPriorityOptimizer(List<AdRequester> units, AdRequester fallbackUnit, int orientation) {
        this.orientation = orientation;
        this.units = units;
        this.fallbackUnit = fallbackUnit;
        enabled = true;
        
        // Posts the first refresh 50 ms after construction.
        scheduleRequest(50);
        backgroundListener = new Listener() {
           @Override
           public void onEvent(Notification notification) {
               Log.i(ADPRIORITY, "App entered Background... stoping ad refresh");
               appInForeground = false;
           }
        };
        
        foregroundListener = new Listener() {
           @Override
           public void onEvent(Notification notification) {
           	   Log.i(ADPRIORITY, "App entered foreground... Starting ad refresh");
           	   appInForeground = true;
               // Coming back to the foreground queues a refresh after the fill-staleness delay,
               // unless one is already queued.
               scheduleRequest(fallbackStaleAfterMs + 50);
           }
        };
        EventBus.getInstance().subscribe(backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
        EventBus.getInstance().subscribe(foregroundListener, "ApplicationWillEnterForegroundNotification", null);
    }
    
    public Runnable getRefreshRunnable() {
    	  // Each call makes a new runnable and stores it; the caller posts that new instance.
    	  refreshRunnable = new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		};
		return refreshRunnable;
    }
    
    public void refresh() {
    	// When ads are disabled or TradeSampler allows trading, the method returns without posting
    	// another refresh.
    	if (!adsDisabled && !TradeSampler.getInstance().isTradeAllowed()) {
			 boolean reloading = isReloadDue();
			 boolean isStale = isStale();
			 boolean inForeground = appInForeground;
       boolean correctOrientation = orientation == 
							AppContext.getCurrentActivity().getResources().getConfiguration().orientation;
			 // Example: in the foreground, with a fill 25 s old (past 20 s) and an interaction 30
			 // s ago (within 120 s), the orientation matching and the optimizer enabled, a request
			 // is sent.
			 if (inForeground && isStale && reloading && correctOrientation && enabled) {
			     synchronized (this) {
			         try {
			             Log.i(ADPRIORITY, 
			                 "Attempting priority request for index: " + unitIndex + 
			                 " load try: " + loadTry);		
			             // With no ad yet, the fallback unit is asked first; the priority units
			             // are used only after a fill exists.
			             if (getCurrentAd() == null) {
			             	requestFallback();
			             } else {
			                 AdRequester requestor = currentUnit();
			                 // requestQueued stays true until a callback clears it, which blocks
			                 // other scheduling in the meantime.
			                 requestor.requestAd(this);
			             }
			         } catch (Exception e) {
			             requestQueued = false;
			             e.printStackTrace();
			         }
			     }
			 } else {
				 if (!enabled) {
					 if (Log.isLoggable(ADPRIORITY, Log.INFO)) Log.i(ADPRIORITY, 
					  		"This AdSingletonPriorityOptimizer disabled");
				 }
				 // The flag is cleared first so that scheduleRequest will post the next poll.
				 requestQueued = false;
			     scheduleRequest(reqInterval);
			 }
    	}
    }
    
    @Override
		public void setEnabled(boolean enabled) {
    	if (enabled) {
    		if (pausedAt != null && lastFilledAt != null) {
    			// shift the last fill time forward by the time spent paused
    			long pausedSince = new Date().getTime() - pausedAt.getTime();
    			lastFilledAt = new Date(pausedSince + lastFilledAt.getTime());
    		}
    		pausedAt = null;
    	} else if (pausedAt == null) {
    		pausedAt = new Date();
    	}
		this.enabled = enabled;
	}
    
    // queues a refresh unless one is already queued
    private void scheduleRequest(long time) {
        if (!requestQueued) {
        	if (Log.isLoggable(ADPRIORITY, Log.INFO)) Log.i(ADPRIORITY, "Queueing another request in " + time);
        	// Set before posting; if posting throws, the flag is cleared so that scheduling is not
        	// blocked.
        	requestQueued = true;
        	try {
        		handler.postDelayed(getRefreshRunnable(), time);
        	} catch (Exception e) {
        		requestQueued = false;
        	}
        } else {
        	Log.i(ADPRIORITY, "We're already a request queued!");
        }
    }
    
    // determine if we should refresh the ad
    private boolean isReloadDue() {
        Date lastUserInteraction  = ((MainActivity)AppContext.getCurrentActivity()).getLastInteractionTime();
    	// Due when the activity reports no interaction, or the last one is within staleAfterMs
    	// (default 120000 ms) of now.
    	return lastUserInteraction == null || getStaleThreshold().before(lastUserInteraction);
    }

    public Date getStaleThreshold() {
        Date now = new Date();
        long staleAgo = now.getTime() - staleAfterMs;
        return new Date(staleAgo);
    }

    private int getRetryDelay() {
    	return reqInterval;
    }
    
    @Override
		public void onAdFailed() {
        requestQueued = false;
        try {
	        Log.i(ADPRIORITY, "Priority request NO FILL for index: " + unitIndex + " load try: " + loadTry);
	        synchronized (this) {
	            // Same stepping as a priority list: with maxAttemptCount 1, each failure moves to
	            // the next unit, stopping at the last one.
	            if (unitIndex < units.size()) {
	                loadTry++;
	                if (loadTry > maxAttemptCount) {
	                    if (unitIndex < units.size() - 1) {
	                        unitIndex++;
	                    } // else already at max
	                    loadTry = 1;
	                }
	                // else waiting for another try from this guy
	            }
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            // The retry is queued from finally, after the flag was cleared above.
            scheduleRequest(getRetryDelay());
        }
    }
    
	@Override
	public void onAdFilled(AdDisplay ad) {
        requestQueued = false;
	    try {
	        // AdmobAdLoader reports itself as the filled ad, so a fill from the fallback loader is
	        // the same object as fallbackUnit.
	        if (ad == fallbackUnit) {
	            Log.i(ADPRIORITY, "Fallback request filled");
	        } else {
	            Log.i(ADPRIORITY, "Priority request FILLED for index: " + unitIndex + " load try: " + loadTry);
	        }
	        synchronized (this) {
		        lastFilledAt = new Date();
	            setCurrentAd(ad);
	            // Shown at once; the index then resets, so the next request starts from the top
	            // priority unit.
	            showAd();
	            // go back to beginning.
	            unitIndex = 0;
	            loadTry = 1;
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
	        // The next refresh is queued just after the new fill goes stale: 20000 + 50 ms with
	        // the default.
	        scheduleRequest(fallbackStaleAfterMs + 50);
	        Log.i(ADPRIORITY, "Queued refresh for future");
	    }
	}
		
	@Override
	public void onAdOpened() {
	    adOpen = true;
	}
	
	@Override
	public void onAdClosed() {
	    adOpen = false;
	}
	
	protected AdRequester currentUnit() {
	    // With no current ad, this returns the fallback unit.
	    return currentAd != null ? units.get(unitIndex) : fallbackUnit;
	}
	
	@Override
	public void showIn(View container) {
	    this.adContainer = container;
	    showAd();
	}

    public void showAd() {
    	// Needs a bound container and no open ad.
    	if (!adOpen && adContainer != null) {
			AdDisplay ad = getCurrentAd();
		    if (ad != null) {
		        Log.i(ADPRIORITY, "Ad not expired. Reuse!");
		        // The current ad is shown whatever its age; staleness only decides whether a
		        // request is queued below.
		        ad.showIn(adContainer);
		    } else if (adContainer instanceof ViewGroup && ((LinearLayout)adContainer).getChildCount() == 0){
		        // Make just a solid gray filler view if not displaying ad
		        // and no children atm
		    	LinearLayout linearLayout =  (LinearLayout) adContainer;
				ImageView iv = new ImageView(adContainer.getContext());
		        DisplayMetrics dm = new DisplayMetrics();
		        AppContext.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		        
		        // The filler height depends on the screen height in dp: up to 400 gives 32 dp, up
		        // to 720 gives 50 and more gives 90, so a 640 dp screen gets a 50 dp filler.
		        float px = (float) dm.heightPixels;
		        float dpH = DpUtil.pxToDp(px); 		        
		        int maxAdHeight = 32;
		        if (dpH <= 400) {
		        	maxAdHeight = 32;
		        } else if (dpH <= 720) {
		        	maxAdHeight = 50;
		        } else {
		        	maxAdHeight = 90;
		        }
		        
		        android.widget.LinearLayout.LayoutParams params = 
		                new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)DpUtil.dpToPx(maxAdHeight));
		        iv.setLayoutParams(params);
		        iv.setBackgroundColor(0xff444444);
		        linearLayout.addView(iv, params);
		    }
	    	// request a new ad if the current one is missing or expired
	    	if(isStale()) {
		        Log.i(ADPRIORITY, "No ad available or expired... request again!");
	            // With the default reqInterval, the refresh runs half a second later.
	            scheduleRequest(getRetryDelay());
	        }
    	} else {
    		Log.i(ADPRIORITY, "Display ad aborted... " + 
			                         "adOpen=" + adOpen + " appIsForeground=" + 
					                 appInForeground + " ad container=" + adContainer);
    	}
    }

    /**
     * Fills go through onAdFilled; failures retry after reqInterval without touching unitIndex or
     * loadTry.
     */
    public void requestFallback() {
    	AdListener listener = new AdListener() {
			@Override
			public void onAdFailed() {
				Log.i(ADPRIORITY, "No Fill for fallback... retrying");
				requestQueued = false;
				scheduleRequest(getRetryDelay());
			}
			@Override
			public void onAdFilled(AdDisplay ad) {
				SingletonPriorityOptimizer.this.onAdFilled(ad);
			}
			@Override
			public void onAdOpened() {
				SingletonPriorityOptimizer.this.onAdOpened();
			}
			@Override
			public void onAdClosed() {
				SingletonPriorityOptimizer.this.onAdClosed();
			}
    	};
    	fallbackUnit.requestAd(listener);
	}
    
    public AdDisplay getCurrentAd() {
        return currentAd;
    }

    public void setCurrentAd(AdDisplay ad) {
        this.currentAd = ad;
    }

    private boolean isStale() {
        // Stale when there has been no fill or the last one is at least fallbackStaleAfterMs old.
        return !(lastFilledAt != null) || !lastFilledAt.after(getFallbackThreshold());
    }

    public Date getFallbackThreshold() {
        Date now = new Date();
        long staleAgo = now.getTime() - fallbackStaleAfterMs;
        return new Date(staleAgo);
    }

}
