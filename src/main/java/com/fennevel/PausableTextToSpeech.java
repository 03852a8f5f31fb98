/*
 * Speaks text line by line: each line is synthesized to a WAV file with TextToSpeech, and the
 * files play in order with MediaPlayer, so playback can pause and resume mid-text. startSpeaking
 * splits the text into lines, and queueNextLine keeps up to maxQueueSize files synthesized ahead.
 * playFromQueue plays the head file; on completion it deletes that file, starts the next one and
 * tops the queue up. state, wavQueue, nextLineIndex and player are shared by these paths, and
 * entering Stopped resets them through clearQueue. The listener hears only real state changes.
 */
package com.fennevel;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PausableTextToSpeech { 
	
	enum PlaybackState {Stopped, Playing, Paused}
	
	public static interface StateListener {
		public void onStateChanged(PlaybackState oldState, PlaybackState newState);
	}
	
	private StateListener listener;
	
	private PlaybackState state = PlaybackState.Stopped;

	private MediaPlayer player; // instance of MediaPlayer
	/**
	 * Synthesized files waiting to play; index 0 is the file playing or next to play.
	 */
	private List<File> wavQueue = new ArrayList<File>();
	
	// splitRegex default value "\n"
	private List<String> lines;
	/**
	 * Index in lines of the next line to synthesize; reset to 0 whenever the queue is cleared.
	 */
	private int nextLineIndex;

	private TextToSpeech tts;
	/**
	 * Both limits are read once when the class loads, with defaults of 500 ms and 5 files; later
	 * property changes are not seen.
	 */
	private final static int playDelayMillis = AppProperties.getInt("PausableTextToSpeech.delayBeforePlayingFile", 500);
	private final static int maxQueueSize = AppProperties.getInt("PausableTextToSpeech.maxQueueSize", 5);

	public PausableTextToSpeech() {
		ensureTts();
	}

	/**
	 * Creates the engine lazily, so after shutdown a later synthesizeLine builds a fresh one. The
	 * speech rate comes from a property (default "1.1"); a value that does not parse is printed
	 * and the engine keeps its default rate.
	 */
	private TextToSpeech ensureTts() {
		if (tts == null) {
			tts = new TextToSpeech(StockSpyApp.getInstance(), new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int arg0) {
				}});
				try {
					String speechRateStr = AppProperties.getString("PausableTextToSpeech.speechRate", "1.1"); 
					tts.setSpeechRate(Float.parseFloat(speechRateStr));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}
		
		return tts;
	}
	
	public void setListener(StateListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Any earlier run is stopped and its files deleted before new lines are built. With null text
	 * nothing is queued, lines keeps its previous value, and true is still returned.
	 */
	public boolean startSpeaking(String text) {
		log("startSpeaking");
		setState(PlaybackState.Stopped);
		wavQueue.clear();
		nextLineIndex = 0;

		// stop previous utterance if it is still being played:
		if (player != null) {
			if (player.isPlaying()) player.stop();
		} 
		
		// Inserts a line break after a period that follows two word characters and precedes
		// whitespace. "Up 5.2 pct. Then flat" becomes "Up 5.2 pct.\n Then flat", which the default
		// "\n" split plus trim turns into "Up 5.2 pct." and "Then flat". "5.2" is untouched
		// because only one word character precedes its period.
		String defaultLinebreakExpr = "(\\w{2}\\.)(\\s)";
		String linebreakExpr = "$1\n$2";
		if (text != null) {
			String defaultSplitRegex = "\n";
			String splitRegex = AppProperties.getString("PausableTextToSpeech.splitRegex", defaultSplitRegex);
			String[] split = text.replaceAll(defaultLinebreakExpr, linebreakExpr).split(splitRegex);
			Collection<String> trimmed = CollectionUtils.transform(Arrays.asList(split), 
					new CollectionUtils.Transform<String, String>() {
						@Override
						public String apply(String s) {
							return s.trim();
						}
					});
			Collection<String> filtered = CollectionUtils.filter(trimmed, 
					new CollectionUtils.Predicate<String>() {
						@Override
						public boolean test(String line) {
							// Empty lines left after trimming are dropped, so no blank utterance
							// is synthesized.
							return line.length() > 0;
						}
					});
			lines = new ArrayList<String>(filtered);
			
			
			log("startSpeaking queueLines");
			queueNextLine();
		}
		return true;
	}
	  
	public void queueNextLine() {
		log("queueLines");
		if (wavQueue.size() < maxQueueSize 
				&& nextLineIndex < lines.size()) {
			int lineIndex = nextLineIndex;
			nextLineIndex++;
			String line = lines.get(lineIndex);
			log("queueLines synthesizeToFile " + line);
			File wav = synthesizeLine(line, lineIndex);
			if (wav != null) {
				wavQueue.add(wav);
				log("queue.size() " + wavQueue.size()); 
				
				// Kickstart playback after a short delay.
				if (!isPlaying() && !isPaused()) {
					setState(PlaybackState.Playing);
					playFromQueueAfter(playDelayMillis);
				}
			}
			queueNextLine();
		} 
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the caller's thread must have one.
	 * Pausing before the delay ends suppresses the start.
	 */
	public void playFromQueueAfter(long delayMillis) { 
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				log("queueLines playFromQueue");
				if (isPaused()) return;
				playFromQueue();
			}
		}, delayMillis);
	}
	
	private boolean isPlaying() { return state == PlaybackState.Playing; }
	
	/**
	 * The listener is called inside the lock, and only when the state actually changes. Entering
	 * Stopped clears the queue even when the state was already Stopped.
	 */
	private void setState(PlaybackState newState) {
		synchronized(this) {
			PlaybackState oldState = state;
			state = newState;

			if (state == PlaybackState.Stopped) 
				clearQueue();
			
			if (state != oldState && listener != null) 
				listener.onStateChanged(oldState, state);
			
		}	
	}
	
	/**
	 * Deletes every queued file, resets the line index, and releases and drops the player.
	 */
	public void clearQueue() {
		for (File wavFile : new ArrayList<File>(wavQueue)) 
			wavFile.delete();
		
		wavQueue.clear();
		nextLineIndex = 0;
		if (player != null) {
			player.release();
			player = null;
		}
	}
 
	private static void log(String string) {
		Log.d("PausableTextToSpeech", string);
	}

 	public void playFromQueue() {
 		// With an empty queue nothing plays and the state is left as is.
 		if (wavQueue.isEmpty()) return;
 		final File nextWav = wavQueue.get(0);
 		if (!nextWav.exists()) {
 			// wav file not written yet: retry after a delay
 			playFromQueueAfter(playDelayMillis);
 		} else {
 			if (player != null) { player.release(); player = null; }
 			log("nextWav.exists() " + nextWav.exists());	
 			MediaPlayer mp = MediaPlayer.create(StockSpyApp.getInstance(), Uri.fromFile(nextWav));

 			// create returns null when the file cannot be prepared, so the attempt is retried
 			// after the delay, like a missing file.
 			if (mp == null) {
 				playFromQueueAfter(playDelayMillis);
 			} else {
 				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
 					@Override public void onCompletion(MediaPlayer mp) {
 						log("onCompletion " + state);
 						// Removes and deletes the file just played, then decides the next step.
 						// When stopped, nothing happens. When paused, the remaining files are kept
 						// and the player is dropped, so resume builds a new one from the head.
 						// Otherwise the next file plays, and an empty queue moves to Stopped.
 						if (!wavQueue.isEmpty()) {
 							File lastFile = wavQueue.remove(0);
 							boolean deleted = lastFile.delete();
 							log("Cleaned up file " + deleted + " path:" + lastFile);
 						}
 						synchronized(this) {
 							if (isStopped()) {
 								// do nothing
 							} else if (!wavQueue.isEmpty()) {
 								if (isPaused()) {
 									// release but do not clear queue because we may resume
 									if (player != null) player.release();
 									player = null;
 								} else {
 									playFromQueue();
 								}
 							} else {
 								setState(PlaybackState.Stopped);
 							}
 						}
 						// Tops the queue up to replace the file just removed, unless playback has
 						// stopped.
 						if (!isStopped()) 
 							queueNextLine(); 	// next line
 					}
 				});	

 				log("playFromQueue mp.start()");
 				mp.start();
 				player = mp;
 			} 
 		}
 	}

 	protected boolean isPaused() {
 		return state == PlaybackState.Paused;
 	}

 	/**
 	 * Files are named by line index, so the same index reuses the same path across runs; the
 	 * utterance id also carries the index. Returns null when the engine does not report SUCCESS.
 	 */
 	public File synthesizeLine(String line, int lineIndex) { 
 		String wavFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/StockSpy-tts" + lineIndex + ".wav";
 		File wavFile = new File(wavFileName);

 		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
 		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"ssTTS:" + lineIndex);
 		int status = ensureTts().synthesizeToFile(line, myHashAlarm, wavFile.toString());
 		if (status != TextToSpeech.SUCCESS) {
 			return null;
 		} else {
 			return wavFile;
 		}
 	} 

 	/**
 	 * State is set before the player pauses, so a completion arriving meanwhile sees Paused and
 	 * keeps the queue.
 	 */
 	public boolean pause() { 
 		setState(PlaybackState.Paused);
 		if (player != null && player.isPlaying()) 
 			player.pause();
 		return true;
 	}

 	/**
 	 * A paused player continues from its position. With no player, for example one released on
 	 * completion while paused, playback restarts from the queue head.
 	 */
 	public boolean resume() { 
 		if (player != null) {
 			log("currentPosition:" + player.getCurrentPosition() + " durration:" + player.getDuration()); 	
 			player.start();
 		} else {
 			playFromQueue();
 		}
 		setState(PlaybackState.Playing);
 		return true;
 	}

 	/**
 	 * The Stopped transition then deletes the queued files and releases the player.
 	 */
 	public boolean stop() { 
 		if (player != null && player.isPlaying()) 
 			player.stop();
 		setState(PlaybackState.Stopped);
 		return true;
 	}
 	
 	/**
 	 * Stopping first lets the listener see the Stopped transition; the final clearQueue also runs
 	 * when the state was already Stopped.
 	 */
 	public void shutdown() {
 		if (!isStopped()) stop(); // clearQueue()
 		if (tts != null) {
 			tts.shutdown();
 			tts = null;
 		}
 		
 		clearQueue();
 	}

 	private boolean isStopped() {
 		return state == PlaybackState.Stopped;
 	} 

 	
}
