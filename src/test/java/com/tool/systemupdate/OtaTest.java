/*
 * Tests the over-the-air update against files served from WWW: the version check, the download of
 * update.zip with its checksum and signature, and the install that follows. check clicks UpdateOTA
 * and waits for the download dialog, and checkAndDownload also presses OK. Later steps are seen
 * through dialog titles, toasts, the static flags on SystemUpdateActivity and the files under
 * Download.
 */
package com.tool.systemupdate;

import static com.tool.systemupdate.LocalUpdateTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Against the update server's stand-in, stubs/ota-server, which serves this folder. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
	static final Path WWW = Paths.get("/var/lib/ota-server/www");
	private SystemUpdateActivity main;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		Files.deleteIfExists(LocalUpdateTest.BACKUP_LOG.toPath());
		// sha256sumFromServer is static, so it is cleared to keep a checksum from an earlier test
		// out of this one.
		SystemUpdateActivity.sha256sumFromServer = "";
		main = Device.launch();
	}

	private boolean showing(int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The test needs both a showing dialog and a matching title, since the latest dialog may
		// be one that was already dismissed.
		return dialog != null && dialog.isShowing() && main.getString(title).contentEquals(shadowOf(dialog).getTitle());
	}

	private void waitForToast(int text) throws Exception {
		Device.waitFor(() -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** UpdateOTA, until the download dialog that the newer version opens shows. */
	private void check() throws Exception {
		main.findViewById(R.id.btnUpdateOTA).performClick();
		Device.waitFor(() -> showing(R.string.otaDialog_title));
	}

	/** The check, then OK in its download dialog. */
	private void checkAndDownload() throws Exception {
		check();
		click(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void checkOffersANewerUpdateAndKeepsItsChecksumElseToastsNoUpdate() throws Exception {
		check();
		// The checksum kept by the check is the first line of the served .sha256sum file.
		assertEquals(Files.readAllLines(WWW.resolve("update.zip.sha256sum")).get(0), SystemUpdateActivity.sha256sumFromServer);

		// At timestamp 20000 the device matches the server's newest build, which is then not
		// newer, so the next check toasts noUpdateOTA.
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "brand-(2.5)-20000");
		click(AlertDialog.BUTTON_NEGATIVE);
		main.findViewById(R.id.btnUpdateOTA).performClick();
		waitForToast(R.string.noUpdateOTA);
	}

	@Test
	public void anUpdateNeedsTheBrandANotLowerReleaseAndANewerTimestampOnAnyLine() {
		// version.txt: other-(3.0)-99999 and brand-(2.5)-20000
		String[][] cases = {{"brand-(2.5)-12345", "true"}, {"brand-(2.4)-19999", "true"}, {"other-(3.0)-12345", "true"},
				{"brand-(2.6)-12345", "false"}, {"brand-(2.5)-20000", "false"}, {"none-(1.0)-1", "false"},
				{"robolectric 15", "false"}};
		// Case 2 passes with an older release. Case 4 fails because the device's 2.6 is above the
		// server's 2.5. Case 3 passes on the other line's brand. A DISPLAY without the
		// brand-(release)-timestamp form fails.
		for (String[] c : cases) {
			ReflectionHelpers.setStaticField(Build.class, "DISPLAY", c[0]);
			// doInBackground runs here on the test thread, so each case is checked at once without
			// executing the task.
			assertEquals(c[0], Boolean.valueOf(c[1]), new AsyncCheckOTADownload(main).doInBackground());
		}
	}

	@Test
	public void downloadVerifiesTheUpdateAndItsReadyDialogInstallsIt() throws Exception {
		checkAndDownload();
		Device.waitFor(() -> showing(R.string.otaUpdateReadyDialog_title));
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		for (String name : new String[] {"update.zip", "update.zip.sha256sum", "update.zip.sha256sum.asc"}) {
			// A mismatch of -1 means the downloaded file equals the served one byte for byte.
			assertEquals(-1, Files.mismatch(WWW.resolve(name), download.toPath().resolve(name)));
		}
		assertEquals(new File(download, "update.zip").getPath(),
				((TextView) main.findViewById(R.id.imagePathEditText)).getText().toString());
		assertEquals(100, ((ProgressBar) main.findViewById(R.id.progressBar1)).getProgress());

		click(AlertDialog.BUTTON_POSITIVE);
		LocalUpdateTest.assertUpdatedFrom(Files.readAllBytes(WWW.resolve("update.zip")));
	}

	@Test
	public void aChangedChecksumABadSignatureOrAMissingUpdateFailTheDownload() throws Exception {
		Path zip = WWW.resolve("update.zip");
		Path sum = WWW.resolve("update.zip.sha256sum");
		byte[] zipBytes = Files.readAllBytes(zip);
		byte[] sumBytes = Files.readAllBytes(sum);
		try {
			check();
			// update.zip is changed after the check has kept its checksum, so the downloaded file
			// fails the checksum.
			Files.write(zip, new byte[] {1, 2, 3});
			click(AlertDialog.BUTTON_POSITIVE);
			waitForToast(R.string.sha256notMatching);
			assertFalse(SystemUpdateActivity.isDownloadActive);
			Files.write(zip, zipBytes);

			// The extra line makes the checksum file differ from what the .asc signature covers,
			// so the signature check fails.
			Files.write(sum, ("#\n" + new String(sumBytes, "UTF-8")).getBytes("UTF-8"));
			checkAndDownload();
			waitForToast(R.string.signatureNotMatching);
			Files.write(sum, sumBytes);

			Files.delete(zip);
			checkAndDownload();
			waitForToast(R.string.downloadFailed);
			assertFalse(SystemUpdateActivity.isDownloadActive);
		} finally {
			Files.write(zip, zipBytes);
			Files.write(sum, sumBytes);
		}
	}

	@Test
	public void backKeyDuringADownloadAsksAndOnlyOkCancelsIt() throws Exception {
		checkAndDownload();
		assertTrue(SystemUpdateActivity.isDownloadActive);
		main.onBackPressed();
		assertTrue(showing(R.string.backKeyDialog_title));
		// Cancel only closes the question, and the download runs on to its ready dialog.
		click(AlertDialog.BUTTON_NEGATIVE);
		Device.waitFor(() -> showing(R.string.otaUpdateReadyDialog_title));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnUpdate).getVisibility());
		assertFalse(main.isFinishing());

		checkAndDownload();
		main.onBackPressed();
		click(AlertDialog.BUTTON_POSITIVE);
		// The running task is read by reflection from the private field asyncOTADownload.
		AsyncTask<?, ?, ?> download = ReflectionHelpers.getField(main, "asyncOTADownload");
		assertTrue(download.isCancelled());
		assertTrue(main.isFinishing());
		assertFalse(SystemUpdateActivity.isDownloadActive);
	}
}
