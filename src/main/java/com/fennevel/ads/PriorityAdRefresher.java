/*
 * Tries priority ad units in order and falls back to one unit when no ad is queued. A repeating
 * handler task calls requestAd every reqInterval. Each call asks the current unit for one ad and
 * queues the fill in readyAds, while a failure moves to the next unit after maxAttemptCount tries.
 * showIn binds a container and starts a second repeating task that, every staleAfterMs plus 50 ms,
 * shows the next queued ad or requests a fallback. Background and foreground events set
 * appInForeground, which pauses both requesting and showing.
 */
package com.fennevel.ads;

import android.os.Handler;
import android.view.View;

import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A refresher of "priority" ads which are tried in order.
 */
public class PriorityAdRefresher implements AdDisplay, AdListener {
	private List<AdRequester> units;
	private AdRequester fallbackUnit;
    // The ads that we currently loaded
    private List<AdDisplay> readyAds;
    /**
     * The shown ad and, in lastShownAt, the time recorded for it; it is reused until stale.
     */
    private AdDisplay currentAd;
    private Handler handler = new Handler();
    private Runnable refreshRunnable;
    private View adContainer;
    /**
     * unitIndex and loadTry hold the unit position and the 1-based attempt count; a fill resets
     * them to 0 and 1.
     */
    private int unitIndex;
    private int loadTry;
    /**
     * Allows only one priority request at a time.
     */
    private boolean requestInFlight;
    /**
     * Set when showAd must use the fallback; a priority fill clears it, so a fallback fill that
     * arrives later is dropped.
     */
    private boolean fallbackPending;
    private Date lastShownAt;
    private boolean adOpen;
    private boolean appInForeground;

    // tunable properties
    private final static int staleAfterMs  = AppProperties.getInt("AdPriorityOptimizer.staleAfterMs", 35000);
    private final static int reqInterval   = AppProperties.getInt("AdPriorityOptimizer.reqInterval", 5000);
    private static int maxAttemptCount     = AppProperties.getInt("AdPriorityOptimizer.maxAttemptCount", 1);
    /**
     * With the default of 1, only one ad waits in readyAds and requests stop until showAd takes
     * it.
     */
    private static int maxQueueLength      = AppProperties.getInt("AdPriorityOptimizer.maxQueueLength", 1);

    {
        readyAds = new ArrayList<AdDisplay>();
        currentAd = null;
        unitIndex = 0;
        loadTry = 1;
        requestInFlight = false;
        lastShownAt = null;
        adOpen = false;
        appInForeground = true;
    }

    public PriorityAdRefresher(List<AdRequester> units, AdRequester fallbackUnit) {
        this.units = units;
        this.fallbackUnit = fallbackUnit;

        // The request loop starts at construction, before any container is bound.
        scheduleRefresh();
        EventBus.getInstance().subscribe(new Listener() {
           @Override
           public void onEvent(Notification notification) {
               System.err.println("App entered Background... stoping ad refresh");
               appInForeground = false;
           }
        }, "ApplicationDidEnterBackgroundNotification", null);
        EventBus.getInstance().subscribe(new Listener() {
           @Override
           public void onEvent(Notification notification) {
               System.err.println("App entered foreground... Starting ad refresh");
               appInForeground = true;
           }
        }, "ApplicationWillEnterForegroundNotification", null);
    }

    public void scheduleRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.err.println("Ad Request interval expired");
                if (appInForeground) {
                    requestAd();
                }
                // The task reschedules itself even in the background, where it only skips the
                // request.
                handler.postDelayed(this, getRequestInterval());
            }
        }, getRequestInterval());
    }

    public void requestAd() {
        synchronized (this) {
            try {
                // Skipped while a request is outstanding or the queue is full.
                if (!requestInFlight && readyAds.size() < maxQueueLength) {
                    System.err.println("Attempting priority request for index: " + unitIndex + " load try: " + loadTry);
                    requestInFlight = true;
                    AdRequester priorityUnit = currentUnit();
                    // This object is the listener, so the result comes back through onAdFailed or
                    // onAdFilled.
                    priorityUnit.requestAd(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing the flag after a throw lets the next tick try again.
                requestInFlight = false;
            }
        }
    }
    
    private int getRequestInterval() {
    	return reqInterval;
    }

    @Override
	public void onAdFailed() {
		System.err.println("Priority request NO FILL for index: " + unitIndex + " load try: " + loadTry);
		synchronized (this) {
			requestInFlight = false;
			// With maxAttemptCount 1 and three units, a failure at index 0 raises loadTry to 2,
			// which exceeds 1, so the index moves to 1 and loadTry returns to 1. At the last index
			// it stays and keeps retrying.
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
	}

	@Override
	public void onAdFilled(AdDisplay ad) {
		System.err.println("Priority request FILLED for index: " + unitIndex + " load try: " + loadTry);
		synchronized (this) {
			requestInFlight = false;
			// The fill is queued and the search restarts from the highest-priority unit.
			readyAds.add(ad);
			// go back to beginning.
			unitIndex = 0;
			loadTry = 1;
			
			if (fallbackPending) {
				fallbackPending = false;

				if (adContainer != null && isStale()) {
					// The fill is shown at once only if the container is bound and the current ad
					// is stale, and it keeps the earlier show time, or now if none.
					showAd(lastShownAt != null ? lastShownAt : new Date());
				}
			}
		}
	}
  
	@Override
	public void onAdOpened() {
		// While an ad is open, showAd does nothing.
		adOpen = true;
	}

	@Override
  public void onAdClosed() {
		adOpen = false;
  }

	protected AdRequester currentUnit() {
		return units.get(unitIndex);
	}
	
	@Override
  public void showIn(View container) {
  	// Each call rebinds the container and shows at once; the expiry task is created only on the
  	// first call.
  	adContainer = container;
		showAd(new Date());
		scheduleExpiryRefresh();
  }
	
	private void scheduleExpiryRefresh() {
		if (refreshRunnable == null) {
			System.err.println("Initializing ad display refresher...");
			refreshRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						System.err.println("Ad expired for view. Show next!");
				  	showIn(adContainer);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Rescheduling in finally keeps the loop alive even when showing throws.
						handler.postDelayed(refreshRunnable, staleAfterMs + 50);
					}
				}
			};
			// The extra 50 ms makes the shown ad count as stale when the task fires: with the
			// default of 35000, it runs after 35050 ms.
			handler.postDelayed(refreshRunnable, staleAfterMs + 50);
		}
	}
	
  public void showAd(final Date date) {
  	// When skipped, the expiry task tries again next cycle.
  	if (!adOpen && appInForeground) {
			AdDisplay ad = null;
			// A current ad that is still fresh is shown again rather than replaced.
			if (isStale() || currentAd == null) {
				synchronized (readyAds) {
					if (readyAds.size() > 0) {
						ad = readyAds.remove(0);
						System.err.println("Using Priority Ad, queue size:" + readyAds.size());
					}
				}
				if (ad == null) {
					System.err.println("Using Fallback Ad!");
					fallbackPending = true;
					fallbackUnit.requestAd(new AdListener() {
						@Override
						public void onAdFailed() {
							System.err.println("FALLBACK FAILED");
						}
						@Override
						public void onAdFilled(AdDisplay fallback) {
							synchronized (PriorityAdRefresher.this) {
								System.err.println("FALLBACK DISPLAYED");
								// The fallback is shown only if no priority fill has cleared
								// fallbackPending first.
								if (fallbackPending) {
									fallback.showIn(adContainer);
									PriorityAdRefresher.this.cacheAd(fallback, date);
								}
							}
						}
						@Override
						public void onAdOpened() {
							PriorityAdRefresher.this.onAdOpened();
						}
						@Override
						public void onAdClosed() {
							PriorityAdRefresher.this.onAdClosed();
						}
					});
				} else {
					ad.showIn(adContainer);
					// Records the ad and its show time for the next staleness check.
					cacheAd(ad, date);
				}
			} else {
				System.err.println("Ad not expired. Reuse!");
				currentAd.showIn(adContainer);
			}
  	} else {
  		System.err.println("Display ad aborted... " + 
  			 "adOpen=" + adOpen + " appIsForeground=" + appInForeground);
  	}
  }
  
  
  public void cacheAd(AdDisplay ad, Date date) {
  	this.currentAd = ad;
  	this.lastShownAt = date;
  }
  
	private boolean isStale() {
		// Stale when nothing has been shown or the show is at least staleAfterMs old; with 35000
		// ms, an ad shown 36 s ago is stale and one shown 10 s ago is not.
		return !(lastShownAt != null) || !lastShownAt.after(getStaleThreshold());
	}
	
	public Date getStaleThreshold() {
		Date now = new Date();
		long staleAgo = now.getTime() - staleAfterMs;
		return new Date(staleAgo);
	}
}
