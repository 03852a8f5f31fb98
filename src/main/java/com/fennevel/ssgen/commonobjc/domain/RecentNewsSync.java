/*
 * Runs a news refresh across symbols. startSync builds one handler per distinct symbol name,
 * listed names first and then every repository symbol. startWorkers then runs ten threads that
 * claim handlers through a shared index and download each symbol's feeds. Handlers report back
 * through onEntryComplete, which counts completions and calls stop once the count reaches
 * totalSymbols; stop toggles the shared ToggleState and notifies the listener. setSymbols must
 * come before startSync, and startSync before startWorkers.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecentNewsSync {
	/**
	 * One single-thread executor is passed to every FeedDownloader that this object creates.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);  
	private ArrayList<SymbolNewsSyncHandler> tasks;
	private ToggleState state;
	private SyncListener listener;
	private int mode;
	/**
	 * Maps each symbol name to its entry; entries start with a count of -1.
	 */
	private HashMap<String, ChartRangeInfo> entries;
	private List<String> symbols;
	private int totalSymbols;
	private int nextIndex;
	private int completedCount;
	
	public RecentNewsSync() {
		setEntries(new HashMap<String, ChartRangeInfo>(10));
		setState(new ToggleState());
		getState().setState(1);
	}

	public ChartRangeInfo getEntry(String symbolName) {
		return getEntries().get(symbolName);
	}

	/**
	 * Entries still pending hold -1, so counts of 5, -1 and 2 add up to 6.
	 */
	public int getTotalCount() {
		int total = 0;
		for (ChartRangeInfo entry : getEntries().values())
			total += entry.getCount();
		return total;
	}

	public void startSync() {
		// Switching the previous state to 0 reaches any handlers that still hold it; the new state
		// is shared by this run's handlers.
		if (getState() != null)
			state.setState(0);
		setState(new ToggleState());
		getState().setState(2);
		
		getEntries().clear();
		
		SymbolRepository repository = SymbolRepository.getInstance();

		completedCount = 0;
		setTotalSymbols(repository.getSymbolCount());
		setMode(0);
		// The same layers list instance is shared by every entry.
		ArrayList layers = new ArrayList();
		setTasks(new ArrayList<SymbolNewsSyncHandler>(getTotalSymbols()));
		
		HashSet<String> keysSet = new HashSet<String>();
		for (String s : getSymbols()) {
			Symbol symbol = repository.getSymbolByName(s);
			queueSymbol(symbol, layers, keysSet);
		}
		
		for (int i = 0; i < getTotalSymbols(); i++) {
			Symbol symbol = repository.getSymbol(i);
			queueSymbol(symbol, layers, keysSet);
		}
	}

	public void queueSymbol(Symbol symbol, ArrayList layers, HashSet<String> keysSet) {
		// keysSet keeps only the first occurrence of a name, so listed symbols are queued ahead of
		// repository symbols.
		if (!keysSet.contains(symbol.getSymbolName())) {
			keysSet.add(symbol.getSymbolName());
			ChartRangeInfo entry = new ChartRangeInfo();
			entry.setQuote(symbol);
			entry.setLayers(layers);
			entry.setCount(-1);
			getEntries().put(symbol.getSymbolName(), entry);

			SymbolNewsSyncHandler handler = new SymbolNewsSyncHandler();
			handler.setNewsSync(entry);
			handler.setResultListener(this);
			handler.setFeedState(getState());
			getTasks().add(handler);
		}
	}
	
	public void startWorkers() {
		setNextIndex(0);
		int numWorkers = 10;
		// Ten threads share one task list, and each exits when the next index reaches
		// totalSymbols.
		for (int i = 0; i < numWorkers; i++) {
			(new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	runWorker();
	            }
	        })).start();
		}
	}

	public void runWorker() {
		Thread.currentThread().setName("RecentNewsUpdater.workerThreadProcessSymbol");
		int index;
		while (true) {
			// Claiming and advancing the index under the tasks lock gives each task to exactly one
			// worker; the download itself runs outside the lock.
			synchronized (getTasks()) {
				if (getNextIndex() == getTotalSymbols()) { // all symbols have been taken
					Log.i("RecentNewsSync", "No more symbols, total:"+getTotalSymbols());
					return;
				}
				index = getNextIndex();
				nextIndex++;
			}
			processTask(getTasks().get(index));
		}
	}
	
	public void processTask(SymbolNewsSyncHandler task) {
		FeedDownloader downloader = new FeedDownloader(executor );
		Symbol symbol = task.getNewsSync().getQuote();
		if (symbol != null)
			Log.i("RecentNewsSync", "processSymbol: "+task.getNewsSync().getQuote().getDisplayName());
		// A symbol with no feeds is reported at once with a null feed, so it still counts toward
		// completion.
		if (symbol.getQuotes().size() == 0) {
			task.handleFeedResult(null);
		} else {
			for (int i = 0; i < symbol.getQuotes().size(); i++) {
				Feed feed = symbol.getQuotes().get(i);
				// Once the state is off or done, each feed goes straight to the handler without
				// being downloaded.
				if (task.getFeedState().isOff() || task.getFeedState().isDone()) {
					task.handleFeedResult(feed);
				} else {
					downloader.setListener(task);
					downloader.load(feed);
				}
			}
		}
	}

	public boolean isCancelled() {
		return state.isOff();
	}

	public boolean isFinished() {
		return state.isSettled();
	}

	public void stop() {
		state.toggle();
		SyncListener listener = getListener();
		if (listener != null)
			listener.onFinished();
	}

	public boolean isIdle() {
		return state.isDone();
	}

	public void onEntryComplete(ChartRangeInfo entry) {
		// The listener hears about entries only while the state is not done, but the completion
		// count still advances under the entries lock.
		if (!isIdle()) {
			SyncListener listener = getListener();
			if (listener != null)
				listener.onEntryReady(entry);
		}
		synchronized(getEntries()) {
			completedCount++;
			// Example: with totalSymbols at 4, the fourth completion calls stop.
			if (getCompletedCount() == getTotalSymbols())
				stop();
		}
	}

	public int getCompletedCount() {
		return completedCount;
	}

	public ArrayList<SymbolNewsSyncHandler> getTasks() {
		return tasks;
	}

	public void setTasks(ArrayList<SymbolNewsSyncHandler> tasks) {
		this.tasks = tasks;
	}

	public ToggleState getState() {
		return state;
	}

	public void setState(ToggleState state) {
		this.state = state;
	}

	public SyncListener getListener() {
		return listener;
	}

	public void setListener(SyncListener listener) {
		this.listener = listener;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public HashMap<String, ChartRangeInfo> getEntries() {
		return entries;
	}

	public void setEntries(HashMap<String, ChartRangeInfo> entries) {
		this.entries = entries;
	}

	public List<String> getSymbols() {
		return symbols;
	}

	public void setSymbols(List<String> symbols) {
		this.symbols = symbols;
	}

	public int getTotalSymbols() {
		return totalSymbols;
	}

	public void setTotalSymbols(int totalSymbols) {
		this.totalSymbols = totalSymbols;
	}

	public int getNextIndex() {
		return nextIndex;
	}

	public void setNextIndex(int nextIndex) {
		this.nextIndex = nextIndex;
	}
}
