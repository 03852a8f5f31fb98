/*
 * Keeps a symbol list's status text, progress bar and refresh button in step with one
 * RecentNewsSync, which all instances share through a static field. bind must run first: it finds
 * the three views, wires the refresh button and registers this controller as the sync listener. A
 * refresh tap calls onFeedStart, which gives the sync the fragment's symbol names and starts it.
 * onEntryReady then shows percent progress and forwards each chart to the fragment. onFinished
 * shows the result, stores a timestamped label for the next welcome message and brings back the
 * refresh button.
 */
package com.fennevel;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartRangeInfo;
import com.fennevel.ssgen.commonobjc.domain.RecentNewsSync;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.SyncListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsStatusController implements SyncListener {
    
    private TextView statusText;
    private SymbolListFragment symbolListFragment;
    private ProgressBar progressBar;
    private ImageButton refreshButton;
    
    /**
     * Static, so every controller drives the same sync; each showWelcomeMessage call sets that
     * controller as its listener.
     */
    private static RecentNewsSync newsService = new RecentNewsSync();
    
    public void bind(View container, SymbolListFragment symbolListFragment) {
        this.symbolListFragment = symbolListFragment;
        this.progressBar = (ProgressBar) container.findViewById(R.id.symbollist_progress);
        this.refreshButton = (ImageButton) container.findViewById(R.id.symbollistRefreshFeedsButton);
        refreshButton.setOnClickListener(createRefreshClickListener());
        this.statusText = (TextView) container.findViewById(R.id.symbollist_status_text);
        // Because showWelcomeMessage sets the listener again, calling bind also reverses an
        // earlier cancelFeeds.
        showWelcomeMessage();
    }

    
    
    public ChartRangeInfo getFeedResult(String symbol) {
        return newsService.getEntry(symbol);
    }
    
    private View.OnClickListener createRefreshClickListener() {
        return new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onFeedStart(view);
                }
            };
    }


    public void cancelFeeds() {
        // Clears the sync's listener by setting it to null; showWelcomeMessage is what sets it
        // again.
        newsService.setListener(null);
    }
    
    public void showWelcomeMessage() {
        
        newsService.setListener(this);
        String welcomeMsg = AppProperties.getString("welcomeToStockSpy", "Welcome to StockSpy");
        // Prefers the "newsLastUpdatedLabel" that onFinished stores and falls back to the welcome
        // text. After one sync with articles, the status therefore shows when news was last
        // updated.
        String renewsLastUpdated = AppProperties.getString("newsLastUpdatedLabel", welcomeMsg);
        this.statusText.setText(renewsLastUpdated);
        
    }
    
    @Override
    public void onFinished() {
        if (newsService.isCancelled()) {
            getStatusText().setText("Canceled");
        } else {
            // Chooses the plural by count: 1 gives "1 article <12 hours old", 3 gives "3 articles
            // <12 hours old".
            int total = newsService.getTotalCount();
            if (total == 0) {
                getStatusText().setText("No Recent News");
            } else {
                getStatusText().setText(String.format("%d article%s <12 hours old", total, total == 1 ? "" : "s"));
                
                // The stored label is only updated when articles were found. Cancelled or empty
                // runs keep the previous timestamp. The pattern gives an abbreviated month, the
                // day, 12-hour time and AM/PM.
                SimpleDateFormat fmt = new SimpleDateFormat();
                fmt.applyPattern("MMM d h:mm a");
                AppProperties.storeProperty("newsLastUpdatedLabel", String.format("News Updated: %s", 
                        fmt.format(new Date())));
                                    
            }
            
        }
        
        // This reverses what onFeedStart did to the two views, and it runs after cancelled, empty
        // and successful runs alike.
        this.progressBar.setVisibility(View.GONE);
        this.refreshButton.setVisibility(View.VISIBLE);
        
        getFragment().onDataCleared();
    }


    @Override
    public void onEntryReady(ChartRangeInfo chart) {
        
        int totalSymbols = SymbolRepository.getInstance().getSymbolCount();
        // Skipped when the repository has no symbols, which guards the division, or when the sync
        // has finished, so the outcome text from onFinished is not replaced. The denominator is
        // the repository count, not the sync's own list. Example: 3 of 8 done gives 3/8f*100 =
        // 37.5, which truncates to "Syncing... 37%".
        if (totalSymbols > 0 && !newsService.isFinished()) {
            
            int pct = (int) (newsService.getCompletedCount() / (float)totalSymbols * 100);
            
            getStatusText().setText(String.format("Syncing... %d%%", pct, null));
        }

        // The chart is forwarded whether or not the progress text changed.
        getFragment().onSymbolChanged(chart);
    }


    public void onFeedStart(Object v) {
        this.progressBar.setVisibility(View.VISIBLE);
        this.refreshButton.setVisibility(View.GONE);
        // The symbol names are handed over before the sync and its workers are started.
        newsService.setSymbols(getFragment().getSymbolListData().getSymbolNames());
        
        newsService.startSync();
        newsService.startWorkers();
        getStatusText().setText("Loading News Feeds...");    
    }


    public TextView getStatusText() {
        return this.statusText;
    }


    public SymbolListFragment getFragment() {
        return this.symbolListFragment;
    }
}
