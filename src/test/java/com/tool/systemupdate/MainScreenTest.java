/*
 * Checks the main screen's controls and the file browser, FileExplore, that its browse buttons
 * open. Robolectric records a started activity instead of running it. So each browse test takes
 * the recorded intent, builds FileExplore from it, picks rows in its list dialog, and hands
 * FileExplore's result back to the main activity with receiveResult, as Android would on return.
 */
package com.tool.systemupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() {
		Device.prepare();
	}

	@Test
	public void startShowsTheMainScreen() {
		SystemUpdateActivity main = Device.launch();
		// The Application class that Robolectric created is the app's own one.
		assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
		for (int id : new int[] {R.id.imagePathEditText, R.id.btnBrowseSD, R.id.btnBrowseUSB1, R.id.btnBrowseUSB2,
				R.id.btnUpdate, R.id.btnUpdateOTA, R.id.btnReset, R.id.progressBar1, R.id.hint}) {
			assertTrue(main.findViewById(id).isShown());
		}
		assertEquals("Update", ((TextView) main.findViewById(R.id.btnUpdate)).getText().toString());
	}

	@Test
	public void browseGoesIntoAFolderAndUpAndPutsTheChosenFileInTheField() throws Exception {
		File folder = new File(Device.USB1, "images");
		folder.mkdirs();
		File image = new File(folder, "update.zip");
		Files.write(image.toPath(), new byte[] {1});
		SystemUpdateActivity main = Device.launch();
		main.findViewById(R.id.btnBrowseUSB1).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		FileExplore explore = Robolectric.buildActivity(FileExplore.class, started).setup().get();

		// choose reads the icon before it clicks, because the click replaces the listed rows with
		// the folder's contents.
		assertEquals(R.drawable.directory_icon, choose("images"));
		assertEquals(R.drawable.directory_up, iconOf("Up"));
		assertEquals(R.drawable.file_icon, iconOf("update.zip"));
		// Up returns to the drive root, so images must be chosen again before the file can be.
		choose("Up");
		choose("images");
		choose("update.zip");

		shadowOf(main).receiveResult(started, shadowOf(explore).getResultCode(), shadowOf(explore).getResultIntent());
		assertEquals(image.getPath(), ((EditText) main.findViewById(R.id.imagePathEditText)).getText().toString());
	}

	@Test
	public void aDriveRootThatIsNoFolderEndsInTheNotFoundDialog() throws Exception {
		File root = new File(Device.USB2);
		// Replacing the drive folder with a plain file makes it unusable as a browse root.
		Files.deleteIfExists(root.toPath());
		Files.write(root.toPath(), new byte[] {1});
		try {
			SystemUpdateActivity main = Device.launch();
			main.findViewById(R.id.btnBrowseUSB2).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			FileExplore explore = Robolectric.buildActivity(FileExplore.class, started).setup().get();
			// FileExplore finishes during setup, and its result makes the main activity show
			// usb_notfound.
			assertTrue(explore.isFinishing());
			shadowOf(main).receiveResult(started, shadowOf(explore).getResultCode(), shadowOf(explore).getResultIntent());
			assertEquals(main.getString(R.string.usb_notfound),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			// a root that is missing and cannot be made
			Intent missing = new Intent(main, FileExplore.class).putExtra("rootpath", Device.USB2 + "/images").putExtra("disktype", 0);
			explore = Robolectric.buildActivity(FileExplore.class, missing).setup().get();
			assertEquals("sd_notfound", shadowOf(explore).getResultIntent().getAction());
		} finally {
			// Puts USB2 back as an empty folder for later tests, even when an assertion fails.
			root.delete();
			root.mkdirs();
		}
	}

	/** The icon of the named row in the file list that shows now. */
	private static int iconOf(String name) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// getView with no recycled view builds the row afresh, and the row's left compound
		// drawable is its icon.
		TextView row = (TextView) list.getAdapter().getView(indexOf(name), null, list);
		// getCreatedFromResId gives the resource id the drawable was loaded from, so it compares
		// directly with R.drawable.
		return shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** Clicks the named row; returns its icon. */
	private static int choose(String name) {
		int icon = iconOf(name);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(indexOf(name));
		return icon;
	}

	private static int indexOf(String name) {
		Adapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows match on their item's toString, so the first row with that text wins.
			if (adapter.getItem(i).toString().equals(name)) return i;
		}
		throw new AssertionError(name + " is not listed");
	}
}
