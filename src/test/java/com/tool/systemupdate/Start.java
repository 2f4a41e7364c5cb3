/*
 * Launches the app as the tests do, then prints each of the app's own views in the main window,
 * with its text and whether it is shown.
 */
package com.tool.systemupdate;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric, and prints what the main screen shows: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Device.prepare();
		Activity activity = Device.launch();
		System.out.println(activity.getClass().getName() + " shows:");
		print(activity.getWindow().getDecorView(), activity.getResources(), activity.getPackageName());
	}

	private static void print(View view, Resources resources, String app) {
		// Views with no id or with a framework id are skipped, so only ids from the app's R
		// appear.
		if (view.getId() != View.NO_ID && app.equals(resources.getResourcePackageName(view.getId()))) {
			CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
			System.out.println("  " + resources.getResourceEntryName(view.getId()) + " \"" + text + "\" "
					+ (view.isShown() ? "shown" : "hidden"));
		}
		if (view instanceof ViewGroup) {
			// The walk recurses depth-first, so views print in layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), resources, app);
			}
		}
	}
}
