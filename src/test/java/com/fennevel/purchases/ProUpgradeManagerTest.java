/*
 * Checks the upgrade manager against the app settings and a stubbed billing helper. Premium status
 * must follow the "premium.account" setting. requirePro must record its source and show the upsell
 * dialog to a free user. The inventory check in setup must clear a leftover premium flag. A
 * subscribe event with a test purchase must make the user premium and post exactly one
 * IAPPurchased notification. Each test starts with a new Activity-backed AppContext, a reset
 * billingReady flag and a new manager; tearDown clears the test purchase and disposes the manager.
 */
package com.fennevel.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.fennevel.AppTestState;
import com.fennevel.R;
import com.fennevel.billing.BillingHelper;
import com.fennevel.billing.Purchase;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradeManagerTest {
	private ProUpgradeManager manager;

	@BeforeClass
	public static void readSettings() throws Exception {
		// before the application starts: settings are read only on Android (the answer is kept once asked)
		System.setProperty("java.vendor.url", "http://www.android.com/");
		// The cached platform answer is cleared by reflection, so the next check sees the vendor
		// property set just above.
		AppTestState.setStatic(AppProperties.class.getName(), "isAndroidFlag", null);
	}

	@Before
	public void setUp() throws Exception {
		// AppContext is given a live Activity before the manager is built.
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
		// billing setup refreshes purchases once per process; each test starts as a new process would
		java.lang.reflect.Field ready = ProUpgradeManager.class.getDeclaredField("billingReady");
		ready.setAccessible(true);
		// billingReady is static, hence the null target. Unless it is reset, setup in a later test
		// would find it already true.
		ready.setBoolean(null, false);
		manager = new ProUpgradeManager();
	}

	@After
	public void tearDown() {
		// The test purchase is static state in BillingHelper, so it is cleared after every test.
		BillingHelper.setTestPurchase(null);
		manager.dispose();
	}

	@Test
	public void premiumIsReadFromTheSetting() {
		AppProperties.setBoolean("premium.account", true);
		assertTrue(manager.isPremium());
		AppProperties.setBoolean("premium.account", false);
		assertFalse(manager.isPremium());
	}

	@Test
	public void requireProShowsTheUpsellToAFreeUser() throws Exception {
		AppProperties.setBoolean("premium.account", false);
		AppProperties.setBoolean("useTextProDialog", true);
		// A free user gets false back, and the caller's source name is stored under "proSource".
		assertFalse(manager.requirePro("launchPrompt"));
		assertEquals("launchPrompt", AppProperties.getString("proSource", null));
		Dialog dialog = null;
		// The dialog appears asynchronously, so the main looper is run up to 100 times, 10 ms
		// apart (about one second), until a dialog exists.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		String message = ((TextView) dialog.findViewById(R.id.subscribe_message_area)).getText().toString();
		assertTrue(message, message.startsWith("Instant StockSpy Pro access"));
	}

	@Test
	public void inventoryCheckAtSetupLeavesAnUnpaidUserUnpaid() {
		// premium left over from a lapsed subscription: the store holds no purchase
		AppProperties.setBoolean("premium.account", true);
		manager.setup();
		assertFalse(manager.isPremium());
	}

	@Test
	public void aPurchaseMakesTheUserPremiumAndPostsIapPurchased() {
		AppProperties.setBoolean("premium.account", false);
		manager.setup();
		final List<Notification> posted = new ArrayList<Notification>();
		Listener listener = new Listener() {
			@Override
			public void onEvent(Notification n) {
				posted.add(n);
			}
		};
		// The listener only sees notifications posted while it is subscribed, so it subscribes
		// before the event and unsubscribes right after.
		EventBus.getInstance().subscribe(listener, "IAPPurchased", null);
		BillingHelper.setTestPurchase(new Purchase("sspro01"));
		// The checks follow without any idling, so the purchase made by this event must be
		// finished by the time post returns.
		EventBus.getInstance().post("BeginGooglePlaySubscribe", null);
		EventBus.getInstance().unsubscribe(listener, "IAPPurchased", null);
		assertTrue(manager.isPremium());
		assertEquals(1, posted.size());
	}
}
