/*
 * Runs AdDisplayHelper.showAdIfEligible under Robolectric on a view tree built by hand, once with
 * the premium flag off and once with it on. setUp builds a root holding a button, a holder and a
 * relative layout under fixed ids. It also turns the other ad network's flag off and sets the ad
 * chance for the "phoneWebViewer" key that both tests pass. Each test then runs the main looper
 * for one second so posted work completes, and checks the holder's children and the button's
 * visibility.
 */
package com.fennevel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fennevel.AppTestState;
import com.fennevel.MainActivity;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own ad path: the reader screen's ad slot for a free user and for a pro user. */
@RunWith(RobolectricTestRunner.class)
public class AdDisplayHelperTest {
	/**
	 * Ids given to the three views that showAdIfEligible looks up inside root; root is never
	 * attached to a window, so they need only be distinct.
	 */
	private static final int BUTTON = 1, HOLDER = 2, FB = 3;
	private LinearLayout root;

	@BeforeClass
	public static void readSettings() throws Exception {
		// before the application starts: settings are read only on Android (the answer is kept once asked)
		System.setProperty("java.vendor.url", "http://www.android.com/");
		// Nulls the cached isAndroidFlag so AppProperties asks again with the vendor property
		// above in place; the order matters because the class keeps its first answer.
		AppTestState.setStatic(AppProperties.class.getName(), "isAndroidFlag", null);
	}

	@Before
	public void setUp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		AppContext.init(activity);
		AppProperties.setBoolean("showFacebookAds", false);
		AppProperties.storeProperty("phoneWebViewer.chanceOfShowingAd", "1");
		root = new LinearLayout(activity);
		Button button = new Button(activity);
		button.setId(BUTTON);
		root.addView(button);
		LinearLayout holder = new LinearLayout(activity);
		holder.setId(HOLDER);
		root.addView(holder);
		RelativeLayout fb = new RelativeLayout(activity);
		fb.setId(FB);
		root.addView(fb);
	}

	@Test
	public void freeUserGetsTheAdContainerFilled() {
		AppProperties.setBoolean("premium.account", false);
		AdDisplayHelper.showAdIfEligible("phoneWebViewer", root, BUTTON, HOLDER, FB, null);
		// idleFor moves the paused main looper's clock on a full second, so delayed posts run as
		// well as immediate ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		LinearLayout holder = root.findViewById(HOLDER);
		assertEquals(1, holder.getChildCount());
		// Free user: the holder gets exactly one AdView and the button beside it is hidden.
		assertTrue(holder.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
		assertEquals(View.GONE, root.findViewById(BUTTON).getVisibility());
	}

	@Test
	public void proUserGetsNoAd() {
		AppProperties.setBoolean("premium.account", true);
		AdDisplayHelper.showAdIfEligible("phoneWebViewer", root, BUTTON, HOLDER, FB, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, ((LinearLayout) root.findViewById(HOLDER)).getChildCount());
		// Pro user: nothing is added to the holder and the button stays visible.
		assertEquals(View.VISIBLE, root.findViewById(BUTTON).getVisibility());
	}
}
