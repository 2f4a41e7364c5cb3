/*
 * Sets up the drives, folders and build id that the app expects, and starts its activities under
 * Robolectric. Each test calls prepare before launch or start, so the folders exist when the
 * activity first reads them. waitFor then lets the app's background threads and main-looper tasks
 * run until a test's condition holds.
 */
package com.tool.systemupdate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The device's part for runs and tests: its drives, /cache/recovery, Download/ and build id; and the start. */
final class Device {
	static final String SD = "/storage/sdcard2";
	static final String USB1 = "/mnt/media_rw/usbdisk1";
	static final String USB2 = "/mnt/media_rw/usbdisk2";

	static void prepare() {
		// mkdirs leaves existing folders as they are, so prepare can run before every test.
		for (String drive : new String[] {SD, USB1, USB2, "/cache/recovery"}) {
			new File(drive).mkdirs();
		}
		// one external storage, as on the device: the app keeps its path from its first use
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
		// Build.DISPLAY is final, so it is set by reflection. The OTA tests read it as brand,
		// release and timestamp, and timestamp 12345 is older than the server's 20000.
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "brand-(2.5)-12345");
	}

	/** Starts the activity that the intent resolves to, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		Context context = RuntimeEnvironment.getApplication();
		String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		try {
			// setup() takes the activity through create, start and resume, so its views exist when
			// this returns.
			return (T) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the launcher activity that the manifest names. */
	static SystemUpdateActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Lets the app's threads work and runs the main looper, its clock moving on, until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The real sleep gives the app's own threads time to work. idleFor then moves the
			// paused main looper's clock on by 100 ms and runs whatever falls due, such as posted
			// UI updates.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
