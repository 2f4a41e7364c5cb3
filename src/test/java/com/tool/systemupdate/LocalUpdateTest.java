/*
 * Drives the local update and the factory reset through the main screen, through the update
 * intent, and through the Application's copyFile and reboot methods called directly. setUp clears
 * the files an earlier test leaves behind and writes a fresh random image to the SD drive. Each
 * test then clicks or starts, waits with Device.waitFor, and checks the reboot reason, the
 * recovery command, the copied image and the backup log. copyFile and reboot both obey the
 * continue flag set with setContinue.
 */
package com.tool.systemupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalUpdateTest {
	/**
	 * The update copies the image here, and the recovery command names this path.
	 */
	static final File TARGET = new File("/cache/Update.zip");
	/**
	 * The tests read this log for the flags that the update or reset passed: --backup for an
	 * update, and --factory-reset first for a reset.
	 */
	static final File BACKUP_LOG = new File("/tmp/drd-backup.log");
	private final Application application = (Application) RuntimeEnvironment.getApplication();
	private byte[] image;
	private File imageFile;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		Files.deleteIfExists(TARGET.toPath());
		Files.deleteIfExists(BACKUP_LOG.toPath());
		Files.deleteIfExists(Paths.get("/cache/recovery/command"));
		image = new byte[30000];
		// Random bytes let the exact byte comparison catch a partial or wrong copy.
		new Random().nextBytes(image);
		imageFile = new File(Device.SD, "update-test.zip");
		Files.write(imageFile.toPath(), image);
	}

	/**
	 * These are the reasons recorded by Robolectric's PowerManager shadow, in call order; nothing
	 * really reboots.
	 */
	static List<String> reboots() {
		return shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
				.getRebootReasons();
	}

	static void assertUpdatedFrom(byte[] image) throws Exception {
		// The copy runs off the main thread, so the test waits for the reboot before it checks the
		// command, the image and the log.
		Device.waitFor(() -> !reboots().isEmpty());
		assertEquals("recovery", reboots().get(0));
		assertEquals("--update_package=/cache/Update.zip\n",
				new String(Files.readAllBytes(Paths.get("/cache/recovery/command")), "UTF-8"));
		assertArrayEquals(image, Files.readAllBytes(TARGET.toPath()));
		assertTrue(Files.readAllLines(BACKUP_LOG.toPath()).contains("--backup"));
	}

	private void update(SystemUpdateActivity main, String path) {
		((EditText) main.findViewById(R.id.imagePathEditText)).setText(path);
		main.findViewById(R.id.btnUpdate).performClick();
	}

	@Test
	public void updateCopiesTheImageAndRebootsIntoRecovery() throws Exception {
		SystemUpdateActivity main = Device.launch();
		update(main, imageFile.getPath());
		assertUpdatedFrom(image);
		assertEquals(main.getString(R.string.rebootAndUpdate), ((TextView) main.findViewById(R.id.hint)).getText().toString());
		assertEquals(100, ((ProgressBar) main.findViewById(R.id.progressBar1)).getProgress());
		// An update started by a click keeps its source image, while the intent path below deletes
		// it.
		assertTrue(imageFile.exists());
	}

	@Test
	public void anEmptyFieldDoesNothingAndAMissingImageShowsOpenError() throws Exception {
		SystemUpdateActivity main = Device.launch();
		update(main, "");
		assertFalse(new File("/cache/recovery/command").exists());
		// An empty path is ignored without a dialog, unlike the missing file below, which opens
		// open_error.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		update(main, "/storage/sdcard2/no-such-image.zip");
		assertEquals(main.getString(R.string.open_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(main.getString(R.string.update_error), ((TextView) main.findViewById(R.id.hint)).getText().toString());
	}

	@Test
	public void aFailedCopyBringsTheButtonsBackAndARetryUpdates() throws Exception {
		File empty = new File(Device.SD, "empty.zip");
		// A zero-byte image makes copyFile return false, so the update stops with update_error.
		Files.write(empty.toPath(), new byte[0]);
		SystemUpdateActivity main = Device.launch();
		update(main, empty.getPath());
		TextView hint = main.findViewById(R.id.hint);
		Device.waitFor(() -> main.getString(R.string.update_error).contentEquals(hint.getText())
				&& !main.mCopyThread.isAlive());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnUpdate).getVisibility());

		update(main, imageFile.getPath());
		assertUpdatedFrom(image);
	}

	@Test
	public void theUpdateIntentUpdatesWithoutAClickAndDeletesTheImage() throws Exception {
		Intent intent = new Intent("com.android.systemupdate").putExtra("filepath", imageFile.getPath());
		Device.start(intent);
		assertUpdatedFrom(image);
		assertFalse(imageFile.exists());
	}

	@Test
	public void resetAsksFirstThenRunsTheFactoryResetAndBroadcastsMasterClear() throws Exception {
		SystemUpdateActivity main = Device.launch();
		main.findViewById(R.id.btnReset).performClick();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(BACKUP_LOG.exists());
		assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());

		main.findViewById(R.id.btnReset).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		Device.waitFor(() -> !shadowOf(application).getBroadcastIntents().isEmpty());
		assertEquals("--factory-reset", Files.readAllLines(BACKUP_LOG.toPath()).get(0));
		assertEquals("android.intent.action.MASTER_CLEAR", shadowOf(application).getBroadcastIntents().get(0).getAction());
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The click's handler may post work to the main looper, and idle runs that work before the
		// test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copyFileStopsOnceAnUpdateMayNotContinueAndRefusesAnEmptySource() throws Exception {
		application.setContinue(false);
		assertFalse(application.copyFile(imageFile, TARGET));
		// length() is 0 for a missing file too, so this holds whether or not the target was
		// created.
		assertEquals(0, TARGET.length());

		application.setContinue(true);
		assertTrue(application.copyFile(imageFile, TARGET));
		assertArrayEquals(image, Files.readAllBytes(TARGET.toPath()));

		File empty = new File(Device.SD, "empty.zip");
		Files.write(empty.toPath(), new byte[0]);
		// An empty source fails even while updates may continue, and the earlier copy in TARGET is
		// left as it was.
		assertFalse(application.copyFile(empty, TARGET));
		assertArrayEquals(image, Files.readAllBytes(TARGET.toPath()));
	}

	@Test
	public void rebootIsRefusedWhileNoUpdateMayContinue() {
		application.setContinue(false);
		assertFalse(application.reboot(application));
		assertTrue(reboots().isEmpty());
		application.setContinue(true);
		assertTrue(application.reboot(application));
		assertEquals("recovery", reboots().get(0));
	}
}
