/*
 * Runs FirstActivity under Robolectric against a local HTTP server that serves a temporary copy of
 * the sample feed, and checks rows, dialogs and started intents. Every test launches through
 * Launch.start, which runs the fetch inline, and reads the screen through Launch.rows. Menu
 * choices call onOptionsItemSelected directly. Robolectric's record of shown dialogs also keeps
 * dismissed dialogs, so counts only grow during a test. Filter and favorite tests write the same
 * shared preferences the app reads, then restart or refresh the activity so it reads them again.
 */
package com.brinoro.nyccommuteservicestatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import mta.StatusServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

	/**
	 * The rows Launch.rows renders for the sample feed: nine lines of five types, in feed order.
	 * The two leading spaces mean not a favorite.
	 */
	private static final List<String> SAMPLE_ROWS = Arrays.asList("  123 | GOOD SERVICE", "  ACE | DELAYS",
			"  L | PLANNED WORK", "  B1 - B84 | GOOD SERVICE", "  Q1 - Q113 | SERVICE CHANGE",
			"  Bronx-Whitestone | GOOD SERVICE", "  Babylon | GOOD SERVICE", "  Port Washington | DELAYS",
			"  Hudson | GOOD SERVICE");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String sample;
	private File feed;
	private HttpServer server;
	private ActivityController<FirstActivity> controller;
	private FirstActivity activity;

	@Before
	public void serveSample() throws Exception {
		sample = new String(Files.readAllBytes(Paths.get("stubs/serviceStatus.txt")), "UTF-8");
		feed = folder.newFile();
		// Tests edit this temporary copy, so the sample file itself never changes.
		Files.write(feed.toPath(), sample.getBytes("UTF-8"));
		// Starting the server also points the JVM's proxy settings at it, so the app's feed URL
		// reaches this copy.
		server = StatusServer.start(feed);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void launch() throws Exception {
		controller = Launch.start();
		activity = controller.get();
	}

	// the user leaves the screen and comes back to it
	private void comeBack() {
		// The activity reads the filters again on this cycle, as the filter test shows. Idling the
		// looper then runs whatever the cycle posted.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> rows() {
		return Launch.rows(activity);
	}

	private void choose(int menuItem) {
		RoboMenu menu = new RoboMenu(activity);
		// Filling the menu first lets findItem find the id; the menu itself is never opened.
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(menuItem));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dialog() {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return dialog.getTitle() + ": " + dialog.getMessage();
	}

	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		// Idling first records any start posted to the looper.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void setOnlyFavorites() {
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.filter_show_only_favorite_key), true).commit();
	}

	private void tap(int times) {
		for (int i = 0; i < times; i++) {
			// rows[0] is always the first row shown, and each click also opens that row's detail
			// dialog.
			activity.rows[0].performClick();
		}
	}

	private List<AlertDialog> ratePrompts() {
		List<AlertDialog> prompts = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Matching the title counts every rate prompt ever shown, dismissed or not.
			if (dialog instanceof AlertDialog && "Rate application".equals(shadowOf((AlertDialog) dialog).getTitle())) {
				prompts.add((AlertDialog) dialog);
			}
		}
		return prompts;
	}

	@Test
	public void startShowsEveryLineOfTheFeedInOrder() throws Exception {
		launch();

		assertEquals(SAMPLE_ROWS, rows());
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		assertEquals("Get Google Play services", shadowOf((AlertDialog) dialogs.get(0)).getTitle());
		assertEquals("Updating", shadowOf((AlertDialog) dialogs.get(1)).getTitle());
		// The "Updating" dialog comes after the Play services one and is already dismissed once
		// the fetch has finished.
		assertFalse(dialogs.get(1).isShowing());
		assertTrue(activity.mainLayout.getAdView().isShown());
	}

	@Test
	public void failedFetchLeavesNoRows() throws Exception {
		// The proxy settings still point at the closed port, so the fetch fails and XMLParser
		// leaves no entries.
		server.stop(0);
		launch();

		assertEquals(0, rows().size());
	}

	@Test
	public void filterScreenDecidesWhichTypesShow() throws Exception {
		launch();
		choose(R.id.action_filter);
		FilterSettings settings = Robolectric.buildActivity(FilterSettings.class, started()).setup().get();
		// Position 1 is the bus box: the expected rows lose indexes 3 and 4, B1 - B84 and Q1 -
		// Q113. The click unchecks it.
		settings.getListView().performItemClick(null, 1, 1);
		comeBack();

		List<String> withoutBus = new ArrayList<String>(SAMPLE_ROWS);
		withoutBus.subList(3, 5).clear();
		assertEquals(withoutBus, rows());
		// With the bus rows gone, rows[3] is Bronx-Whitestone. Its dialog title is
		// type-name-status, here with type BT.
		activity.rows[3].performClick();
		assertEquals("BT-Bronx-Whitestone-GOOD SERVICE: There is good service for the Bronx-Whitestone\n"
				+ "There is nothing to report", dialog());

		// Unchecking the other four boxes leaves no type shown, so a single placeholder row and a
		// dialog appear.
		for (int item : new int[] {0, 2, 3, 4}) {
			settings.getListView().performItemClick(null, item, item);
		}
		comeBack();

		assertEquals(Arrays.asList("  EMPTY | You have filtered all lines"), rows());
		assertEquals("No rows: You have not selected any lines to show", dialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The placeholder row also responds to a click and reopens the same dialog.
		activity.rows[0].performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("No rows: You have not selected any lines to show", dialog());
	}

	@Test
	public void longPressMarksFavoritesThatOnlyFavoritesShows() throws Exception {
		launch();
		activity.rows[1].performLongClick();
		activity.rows[3].performLongClick();
		assertEquals("* ACE | DELAYS", rows().get(1));
		assertEquals("* B1 - B84 | GOOD SERVICE", rows().get(3));

		setOnlyFavorites();
		// Destroying the activity makes the next launch build from scratch with only favorites on.
		// The marks survive because they are stored in preferences.
		controller.pause().stop().destroy();
		launch();
		assertEquals(Arrays.asList("* ACE | DELAYS", "* B1 - B84 | GOOD SERVICE"), rows());

		// Unmarking changes the star at once, but the row stays until the next refresh.
		activity.rows[0].performLongClick();
		assertEquals("  ACE | DELAYS", rows().get(0));
		activity.rows[1].performLongClick();
		choose(R.id.action_refresh);

		// With no favorite left, the refresh shows every line and a warning, even though only
		// favorites is still set.
		assertEquals(SAMPLE_ROWS, rows());
		assertTrue(dialog().startsWith("No favorites: You have not selected any favorite lines"));
		// rows[8] exists only because all nine lines are back.
		activity.rows[8].performClick();
		assertTrue(dialog().startsWith("MetroNorth-Hudson-GOOD SERVICE"));
	}

	@Test
	public void tapShowsTheLineDetails() throws Exception {
		launch();

		activity.rows[1].performClick();
		// A line with message text gets "Last updated on:", its date and time, then the text; trim
		// removes trailing whitespace.
		assertEquals("subway-ACE-DELAYS: Last updated on:\n12/15/2026-11:05PM\n\nTrains run with delays",
				dialog().trim());
		activity.rows[0].performClick();
		// A line without message text gets fixed wording built from its name.
		assertEquals("subway-123-GOOD SERVICE: There is good service for the 123\nThere is nothing to report",
				dialog());
	}

	@Test
	public void refreshFetchesTheFeedAgain() throws Exception {
		launch();
		// The server reads the file on every request, so this edit changes what the refresh
		// fetches. Only ACE's status is replaced.
		Files.write(feed.toPath(), sample.replace("<name>ACE</name><status>DELAYS", "<name>ACE</name><status>GOOD SERVICE")
				.getBytes("UTF-8"));
		choose(R.id.action_refresh);

		assertEquals("  ACE | GOOD SERVICE", rows().get(1));
	}

	@Test
	public void shareSendsTheShownLinesUnderTheirTypes() throws Exception {
		server.stop(0);
		launch();
		choose(R.id.action_share);
		// Before any successful fetch, share shows this dialog instead of starting an intent.
		assertTrue(dialog().startsWith("Share Line Status: It seems that there is no informaiton to share yet"));

		// The new server gets a new port; start points the proxy settings at it again, so the
		// refresh reaches it.
		server = StatusServer.start(feed);
		choose(R.id.action_refresh);
		choose(R.id.action_share);
		// The started intent carries the share intent in EXTRA_INTENT.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		// A header line, then for each type two newlines, a heading and "name - status" lines.
		// BT's heading is "Bridges&Tunnels" and MetroNorth's is "METRONORTH".
		assertEquals("#MTA #NYC service status\n\n\nSUBWAY\n123 - GOOD SERVICE\nACE - DELAYS\nL - PLANNED WORK\n"
				+ "\n\nBUS\nB1 - B84 - GOOD SERVICE\nQ1 - Q113 - SERVICE CHANGE\n"
				+ "\n\nBridges&Tunnels\nBronx-Whitestone - GOOD SERVICE\n"
				+ "\n\nLIRR\nBabylon - GOOD SERVICE\nPort Washington - DELAYS\n"
				+ "\n\nMETRONORTH\nHudson - GOOD SERVICE\nhttp://goo.gl/riQGmV", share.getStringExtra(Intent.EXTRA_TEXT));

		// rows[7] is Port Washington. With only favorites on, its line is shared without any type
		// heading.
		activity.rows[7].performLongClick();
		setOnlyFavorites();
		choose(R.id.action_refresh);
		choose(R.id.action_share);
		share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("#MTA #NYC service status\nPort Washington - DELAYS\nhttp://goo.gl/riQGmV",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void feedbackMailStartsWithTheScreenParameters() throws Exception {
		launch();
		choose(R.id.action_feedback);

		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@commuter-app.example", mail.getData().getSchemeSpecificPart());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// matches needs the whole text to match, so nothing may follow the greeting. The screen
		// string comes from LayoutBuilder.getLayoutParams.
		assertTrue(text, text.matches("Screen: \\d+x\\d+ pixels, \\d+ dpi, density [\\d.]+\n\nI wanted to say that "));
	}

	@Test
	public void rateMenuOpensTheStoreAndStopsThePrompt() throws Exception {
		launch();
		choose(R.id.action_rate);

		assertEquals("http://goo.gl/riQGmV", started().getDataString());
		// Sixty taps are more than the 51 that bring a prompt, so rating from the menu stops the
		// prompt.
		tap(60);
		assertEquals(0, ratePrompts().size());
	}

	@Test
	public void ratePromptComesAfterFiftyClicks() throws Exception {
		launch();
		tap(50);
		assertEquals(0, ratePrompts().size());
		// The 51st click shows the first prompt.
		tap(1);
		Button noThanks = ratePrompts().get(0).getButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("No thanks", noThanks.getText());
		noThanks.performClick();

		// "No thanks" restarts the count: 50 more clicks bring nothing, and the 51st brings the
		// second prompt.
		tap(50);
		assertEquals(1, ratePrompts().size());
		tap(1);
		Button rate = ratePrompts().get(1).getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Rate!", rate.getText());
		rate.performClick();

		assertEquals("http://goo.gl/riQGmV", started().getDataString());
		// After "Rate!", 60 more taps leave the count at two.
		tap(60);
		assertEquals(2, ratePrompts().size());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		launch();
		choose(R.id.action_about);

		assertEquals("About: Application version:1.0\n\nAll data regarding service status is provided by the NYC "
				+ "MTA(r) and delivered by IDF - NYCommute\n", dialog());
	}

	@Test
	public void busAndTrainTimesOpenTheirPages() throws Exception {
		launch();
		choose(R.id.action_bustime);
		assertEquals("http://goo.gl/h1vF99", started().getDataString());
		choose(R.id.action_traintime);
		assertEquals("http://goo.gl/hfu0bL", started().getDataString());
	}

	@Test
	public void actionsSendTheirEventsToAnalytics() throws Exception {
		// The analytics library logs its hits under the tag GAv4; making that tag loggable at
		// debug level lets ShadowLog keep them.
		ShadowLog.setLoggable("GAv4", Log.DEBUG);
		launch();
		choose(R.id.action_share);

		// Polls up to 100 times, 100 ms apart (about 10 s), because the hit can be logged after
		// the menu call returns.
		for (int wait = 0; wait < 100 && !ShadowLog.getLogsForTag("GAv4").toString().contains("el=ChooseShare"); wait++) {
			Thread.sleep(100);
		}
		String hits = ShadowLog.getLogsForTag("GAv4").toString();
		assertTrue(hits, hits.contains("ec=UserClick, el=ChooseShare"));
	}
}
