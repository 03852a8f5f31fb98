/*
 * Launches the manifest's launcher activity against a freshly started local server, lets the
 * looper run for the configured time, then writes a screenshot and prints the visible texts. The
 * texts of any dialogs still showing are printed too.
 */
package com.fennevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import server.LocalServer;

/**
 * Starts the app the way the host does: Robolectric creates the manifest's Application and
 * launches the manifest's launcher activity, with java.vendor.url set as a device's runtime sets
 * it. The main looper then runs for a while (-Dstart.seconds, default 8) so background loads
 * finish; the screen is written as a PNG (-Dstart.png, default start.png in the build directory)
 * and the visible texts are printed. -Dstart=tablet starts it on a tablet-sized landscape screen.
 * The local server (stubs/server) runs beside it and callHomeUrl points at it, as a device's user
 * or the vendor would set it, so the app reads live data from it.
 *
 * Not a test (surefire's default patterns skip it); run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart=tablet]
 */
@RunWith(StartApp.DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Sets what a device's runtime sets before anything of the app loads. */
	public static class DeviceRunner extends RobolectricTestRunner {
		static {
			// Runs when the runner class loads, so the property is set before the test class and
			// the app's classes are loaded.
			System.setProperty("java.vendor.url", "http://www.android.com/");
		}

		public DeviceRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	@Test
	public void start() throws Exception {
		if ("tablet".equals(System.getProperty("start"))) {
			// The qualifiers are set before the application is first used.
			RuntimeEnvironment.setQualifiers("w1024dp-h768dp-land");
		}
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// The first resolved launcher is used; with none, get(0) throws.
		String activityName = launchers.get(0).activityInfo.name;
		System.out.println("Launcher activity: " + activityName);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(activityName);
		// The intent is made explicit, naming the resolved class.
		launch.setClassName(RuntimeEnvironment.getApplication().getPackageName(), activityName);
		// The port comes from -Dstart.port, default 0.
		LocalServer server = new LocalServer(Integer.getInteger("start.port", 0)).start();
		// The URL is stored before the activity is built, so the app's first start reads it.
		AppProperties.storeProperty("callHomeUrl", server.getCallHomeUrl());
		System.out.println("Local server: " + server.getCallHomeUrl());
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

		long seconds = Long.parseLong(System.getProperty("start.seconds", "8"));
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
		// Each round sleeps 100 ms of real time, then moves the looper's clock on by 100 ms, so
		// both background threads and delayed posts progress; the default 8 s gives about 80
		// rounds.
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}

		View decor = activity.getWindow().getDecorView();
		File png = new File(System.getProperty("start.png",
				new File(System.getProperty("user.dir"), "target/start.png").getPath()));
		// Resolved as an absolute path, so even a bare file name has a parent directory to create.
		png.getAbsoluteFile().getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot (" + decor.getWidth() + "x" + decor.getHeight() + "): " + png.getAbsolutePath());

		System.out.println("Visible texts:");
		printTexts(decor);
		// Dialogs have their own windows, so their texts are not under the activity's decor view.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Dialog:");
				printTexts(dialog.getWindow().getDecorView());
			}
		}
		server.stop();
	}

	private static void printTexts(View view) {
		// isShown is false if the view or any ancestor is hidden, so whole hidden subtrees are
		// skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are skipped and newlines flattened, so each text prints on one line.
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println("  " + text.toString().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
