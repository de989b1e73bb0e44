/*
 * start and rows are shared with FirstActivityTest, so every test starts the app and reads its
 * screen the same way as this printout. start grants the permissions the manifest requests, makes
 * the fetch run inline and brings the activity up to a visible, resumed state. rows renders each
 * TableLayout in activity.rows as text. The launch test then prints the title, the rows and any
 * alert dialog still showing, and stops the server.
 */
package com.brinoro.nyccommuteservicestatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import mta.StatusServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * The start, left out of the test run: the host's part of running the app under Robolectric. It
 * serves a feed file through the MTA server's stand-in (stubs/serviceStatus.txt, or -Dfeed=FILE),
 * grants the manifest's permissions as an installer does, launches FirstActivity, lets the fetch
 * finish and prints what the screen shows: mvn -q test -Dtest=Launch [-Dfeed=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		// The feed system property selects another feed file; without it, the sample feed is used.
		HttpServer server = StatusServer.start(new File(System.getProperty("feed", "stubs/serviceStatus.txt")));
		FirstActivity activity = start().get();
		System.out.println("\n" + activity.getTitle());
		for (String row : rows(activity)) {
			System.out.println(row);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dismissed dialogs, such as "Updating", remain in the shown list, so only those still
			// showing are printed.
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + ": "
						+ shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		server.stop(0);
	}

	static ActivityController<FirstActivity> start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permissions are read from the app's own package info, so exactly those declared in
		// the manifest are granted.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		// the fetch runs at once instead of on AsyncTask's thread; its result still comes on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup runs create, start, postCreate, resume and visible. The visible step is what lets
		// the ad banner report isShown.
		return Robolectric.buildActivity(FirstActivity.class).setup();
	}

	// each row as the screen shows it: the star (* for a favorite), the name and the status
	static List<String> rows(FirstActivity activity) {
		List<String> rows = new ArrayList<String>();
		for (TableLayout row : activity.rows) {
			// Child 0 of each row is the TableRow, holding the star, the name and the status, in
			// the order buildRow added them.
			ViewGroup cells = (ViewGroup) row.getChildAt(0);
			int star = shadowOf(((ImageView) cells.getChildAt(0)).getDrawable()).getCreatedFromResId();
			// Plain rows get two spaces, so they line up with "* ".
			rows.add((star == R.drawable.favorite_yes ? "* " : "  ") + ((TextView) cells.getChildAt(1)).getText()
					+ " | " + ((TextView) cells.getChildAt(2)).getText());
		}
		return rows;
	}
}
