/*
 * Checks the phone news reader. A test taps a row of the symbol's news list, which puts the web
 * viewer in the master pane, then steps through articles, shares, goes back and checks that opened
 * rows come back grey after a reload. Reader mode is driven by hand: the tests read the JavaScript
 * the viewer evaluates and then answer through the "callback" object the viewer registered on its
 * web view, the path a script on the page would take. The speech tests feed the reader's text back
 * the same way and follow the speak, pause, play and stop buttons against Robolectric's
 * TextToSpeech and MediaPlayer shadows.
 */
package com.fennevel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.PhoneWebviewerFragment;
import com.fennevel.R;
import com.fennevel.SymbolDetailsFragment;
import com.fennevel.WebReaderHelper;
import com.fennevel.ssgen.commonobjc.domain.FeedNewsEntry;
import com.fennevel.ssgen.commonobjc.domain.NewsItem;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Reading an article on the phone, its reader mode and reading it aloud. */
public class ReaderTest extends NewsTestBase {
	/**
	 * A readability result as JSON: title, byline, HTML content and the source host; the tests
	 * pass it to readableArticleJS.
	 */
	private static final String ARTICLE = "{\"title\":\"Alpha beats estimates\",\"byline\":\"A. Writer\","
			+ "\"content\":\"<p>First sentence is here. Second one follows.</p><p>Third is last.</p>\",\"uri\":{\"host\":\"www.news.example\"}}";
	/**
	 * The pull-to-refresh wrapper of the news list, kept so a test can pull it to reload.
	 */
	private PullToRefreshExpandableListView news;

	/** Opens the first symbol, whose call home feed gives three items on three days, and taps the newest. */
	private ExpandableListView loadNewsAndTap() throws Exception {
		openFirstSymbol();
		news = (PullToRefreshExpandableListView) activity.findViewById(R.id.symbolDeailsNewsList);
		final ExpandableListView list = news.getRefreshableView();
		// Three groups mean the feed has arrived; row (0, 0) is turned into a flat position
		// because performItemClick takes flat positions.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		idle();
		return list;
	}

	/** The news item of the list's row (group g, child 0). */
	private NewsItem item(ExpandableListView list, int g) {
		// Child 0 of the group is cast to FeedNewsEntry to reach its NewsItem.
		return ((FeedNewsEntry) list.getExpandableListAdapter().getChild(g, 0)).getNewsItem();
	}

	private WebView view(int id) {
		return (WebView) activity.findViewById(id);
	}

	private WebReaderHelper callback() {
		// The object registered on the main web view under the JavaScript name "callback"; calling
		// its methods takes the path a script on the page would take.
		return (WebReaderHelper) shadowOf(view(R.id.webview)).getJavascriptInterface("callback");
	}

	@Test
	public void tapOpensArticleMarksReadMovesSharesAndGoesBack() throws Exception {
		ExpandableListView list = loadNewsAndTap();
		NewsItem first = item(list, 0), second = item(list, 1);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainMasterFragment) instanceof PhoneWebviewerFragment);
		assertEquals(first.getUrl(), shadowOf(view(R.id.webview)).getLastLoadedUrl());
		assertEquals(first.getTitle(), ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
		// The first article has no previous one, so Previous starts disabled and turns on after
		// Next.
		assertFalse(activity.findViewById(R.id.prevArticle).isEnabled());

		activity.findViewById(R.id.nextArticle).performClick();
		idle();
		assertEquals(second.getUrl(), shadowOf(view(R.id.webview)).getLastLoadedUrl());
		assertEquals(second.getTitle(), ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
		assertTrue(activity.findViewById(R.id.prevArticle).isEnabled());
		activity.findViewById(R.id.prevArticle).performClick();
		idle();
		assertEquals(first.getUrl(), shadowOf(view(R.id.webview)).getLastLoadedUrl());

		activity.findViewById(R.id.shareButton).performClick();
		// Share starts a chooser whose wrapped intent carries the article URL as EXTRA_TEXT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(first.getUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.backButton).performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainMasterFragment) instanceof SymbolDetailsFragment);

		// The read marks were stored: a reload from the database greys the two opened rows.
		news = (PullToRefreshExpandableListView) activity.findViewById(R.id.symbolDeailsNewsList);
		final ExpandableListView reloaded = news.getRefreshableView();
		// The wait checks row 1's colour as well as the count, so it ends only once the read marks
		// are applied; row 2 was never opened and stays transparent.
		pull(news);
		waitFor(() -> reloaded.getExpandableListAdapter().getGroupCount() == 3 && background(reloaded, 1) == Color.LTGRAY);
		assertEquals(Color.LTGRAY, background(reloaded, 0));
		assertEquals(Color.TRANSPARENT, background(reloaded, 2));
	}

	private static int background(ExpandableListView list, int group) {
		// Builds a fresh child view for row (group, 0) and reads its colour, which needs the
		// adapter to give the row a ColorDrawable background.
		View row = list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	@Test
	public void readerButtonTurnsTheArticleIntoTheReaderPage() throws Exception {
		// With automatic reader mode off, the page stays a web page until the button is pressed.
		PhoneWebviewerFragment.setUseReaderAutomatically(false);
		loadNewsAndTap();
		Button reader = (Button) activity.findViewById(R.id.readerButton);
		assertEquals("Reader", reader.getText().toString());

		reader.performClick();
		idle();
		// The evaluated script carries the Readability code and returns its result through
		// callback.readableArticleJS along with document.readyState.
		String js = shadowOf(view(R.id.webview)).getLastEvaluatedJavascript();
		assertTrue(js.contains("function Readability("));
		assertTrue(js.contains("callback.readableArticleJS(makeReadableArticle(), document.readyState)"));

		// The page's script answers through the "callback" bridge.
		callback().readableArticleJS(ARTICLE, "complete");
		idle();
		String page = shadowOf(view(R.id.readerWebview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h1 id=\"title\">Alpha beats estimates</h1>"));
		assertTrue(page.contains("<p>Third is last.</p>"));
		assertTrue(page.contains("<div class=\"domain\">news.example</div>"));
		assertTrue(page.contains("callback.setTextContentJS"));
		// the article's markup, from the web, gets no local-file origin
		assertFalse(String.valueOf(shadowOf(view(R.id.readerWebview)).getLastLoadDataWithBaseURL().baseUrl).startsWith("file:"));

		// readerLoadedJS is the reader page's signal that it is ready; 200 ms of idling runs the
		// delayed switch, after which the reader shows, the web view hides and the button reads
		// "Web".
		callback().readerLoadedJS();
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, view(R.id.readerWebview).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.webview).getVisibility());
		assertEquals("Web", reader.getText().toString());
	}

	@Test
	public void aPageWithoutAnArticleStaysOnTheWebPage() throws Exception {
		PhoneWebviewerFragment.setUseReaderAutomatically(false);
		loadNewsAndTap();
		activity.findViewById(R.id.readerButton).performClick();
		idle();
		// The JSON string "null" means no article: a toast appears, the web view stays and the
		// button still reads "Reader".
		callback().readableArticleJS("null", "interactive");
		idle();
		assertEquals("Reader unavailable for this article", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(R.id.webview).getVisibility());
		assertEquals("Reader", ((Button) activity.findViewById(R.id.readerButton)).getText().toString());
	}

	@Test
	public void speakReadsSentenceBySentenceAndPausePlayStopActOnIt() throws Exception {
		loadNewsAndTap();
		// Reader mode starts by itself; the page's script hands over the article and its text.
		callback().readableArticleJS(ARTICLE, "complete");
		idle();
		// Three lines: the title, a paragraph of two sentences and the last sentence.
		callback().setTextContentJS("Alpha beats estimates\nFirst sentence is here. Second one follows.\nThird is last.");
		callback().readerLoadedJS();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		View speak = activity.findViewById(R.id.speakButton);
		assertEquals(View.VISIBLE, speak.getVisibility());

		speak.performClick();
		idle();
		// The last text synthesized is the final sentence, written to a file whose name ends in
		// tts3.wav, so the text was split at sentence ends and each piece given its own file.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Third is last.", tts.getLastSynthesizeToFileText());
		assertTrue(tts.getLastSynthesizeToFile().getName().endsWith("tts3.wav"));
		// While speaking, Pause takes the place of Speak.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseButton).getVisibility());
		assertEquals(View.GONE, speak.getVisibility());

		activity.findViewById(R.id.pauseButton).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playButton).getVisibility());
		activity.findViewById(R.id.playButton).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseButton).getVisibility());
		// Stop brings Speak back and hides Stop itself.
		activity.findViewById(R.id.stopButton).performClick();
		idle();
		assertEquals(View.VISIBLE, speak.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.stopButton).getVisibility());
	}

	@Test
	public void pauseRightAfterSpeakStaysPausedAfterTheStartDelay() throws Exception {
		// The device plays the spoken files; every player made is kept to look at.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		loadNewsAndTap();
		callback().readableArticleJS(ARTICLE, "complete");
		idle();
		callback().setTextContentJS("First sentence is here.");
		callback().readerLoadedJS();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		activity.findViewById(R.id.speakButton).performClick();
		idle();
		// Pause comes before any idle, while a delayed start is still pending; after 1000 ms of
		// idling no player may be playing.
		activity.findViewById(R.id.pauseButton).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playButton).getVisibility());
		for (MediaPlayer player : players) assertFalse(player.isPlaying());
	}
}
