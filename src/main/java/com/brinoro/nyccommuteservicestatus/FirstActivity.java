/*
 * Runs the main screen of a transit service-status reader: each resume fetches a status feed on a
 * background task, turns the parsed LineEntry list into tappable rows filtered by stored
 * preferences and favorites, and wires taps to detail dialogs and long presses to favorite
 * toggles. The fields entries, the show flags and favorites are shared state: buildEntryString
 * fills the flags and the layout, and the share, detail and long-press handlers later read the
 * same list by row id. Menu actions and dialog buttons count clicks in shared preferences toward a
 * rating prompt and send Google Analytics events.
 */
package com.brinoro.nyccommuteservicestatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * This class acts as the main view. It is responsible for all updates, views, and other 'main' functions
 * This is the controller of the Application, this dictates the views, parametres, update rates, etc. 
 * */

public class FirstActivity extends Activity {

	/**
	 * Created in runParsing before each fetch and dismissed when the result is built or the
	 * activity is destroyed; onPostExecute builds the list only while this is non-null.
	 */
	private ProgressDialog pd;
	Thread parsingThread;
	/**
	 * Set in onCreate; the progress dialog and the throwaway feedback layout need a Context
	 * outside plain activity callbacks.
	 */
	private Context context;
	/**
	 * Null until the first list is built; after each rebuild it points to the ad view of the new
	 * layout, so the lifecycle calls below reach the one on screen.
	 */
	private AdView adView;

	private static final String SHARE_START = "";
	private static final String SHARE_END = "http://goo.gl/riQGmV";
	private static final String SHARE_SEPERATOR = " - ";
	/**
	 * Threshold for the click count kept by registerAClick; once the stored count reaches it the
	 * rating question appears and the count restarts at 0.
	 */
	private static final int AMOUNT_OF_CLICKS_FOR_RATE = 50;

	private static final String FAV_SHARE_No_FAV = "No favorites selected, showing all selected lines...";
	private static final String FAV_SHARE_TYPE = "Here are my favorites";

	private static final String RATE_QUESTION_TITLE = "Rate application";
	private static final String RATE_QUESTION = "Thank you for using my application. Would you like to rate the applilcation on the PlayStore?";

	private static final String DEVLOPER_EMAIL = "feedback@commuter-app.example";
	private static final String FEEDBACK_EMAIL_SUBJECT = "Feedback regarding NYCommute";
	private static final String FEEDBACK_EMAIL_TEXT = "I wanted to say that ";

	private static final String EMAIL_SUBJECT = "Current NYC Commute status";
	
	/**
	 * The type constants are compared case-insensitively with LineEntry.getType() in
	 * buildEntryString and shareLineStatus; entries of any other type are never shown or shared.
	 */
	private static final String LINE_SUBWAY = "subway";
	private static final String LINE_BUS = "bus";
	private static final String LINE_BT = "BT";
	/**
	 * Group header for LINE_BT entries when sharing, used in place of the uppercased type that the
	 * other groups get.
	 */
	private static final String LINE_BT_TEXT = "Bridges&Tunnels";
	private static final String LINE_LIRR = "LIRR";
	private static final String LINE_METRONORTH = "MetroNorth";
	
	private static final String ABOUT_VERSION = "Application version:";
	private static final String ABOUT_INFO = "All data regarding service status is provided by the NYC MTA(r) and delivered by IDF - NYCommute\n";

	private static final String URL_TO_PARSE = "http://www.mta.info/status/serviceStatus.txt";
	private static final String BUSTIME_URL = "http://goo.gl/h1vF99";
	private static final String TRAINTIME_URL = "http://goo.gl/hfu0bL";
	private static final String RATE_URL = "http://goo.gl/riQGmV";
	
	
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	/**
	 * Loaded from preferences at the start of each buildEntryString; shareLineStatus reuses them,
	 * so a share follows the filters of the last built list rather than preferences changed since.
	 */
	boolean showBus, showSubway, showBT, showLIRR, showMetroNorth, showOnlyFavorites;
	SharedPreferences sharedPref;

	XMLParser parser;
	/**
	 * Starts empty on each resume and is replaced by the parser result when the fetch ends; row
	 * ids are used as 1-based positions into this list.
	 */
	ArrayList<LineEntry> entries;
	LayoutBuilder mainLayout;
	/**
	 * Ids of the built rows as reported by LayoutBuilder; only the first numOfRows of them are
	 * looked up.
	 */
	int[] rowIDs;
	TableLayout[] rows;

	Favorite favorites;

	/**
	 * Holds the entry count while the layout is initialised, then the count of rows actually
	 * built, which bounds the listener loop.
	 */
	int numOfRows;

	// Google Analytics trackers, one per kind
	public enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER, }

	public static int GENERAL_TRACKER = 0;

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Lazily makes one tracker per TrackerName, all for the same property id, and returns the
	 * cached one on later calls; synchronized so two callers can't both create a tracker for the
	 * same key. Only APP_TRACKER is requested in this class.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			Tracker t = GoogleAnalytics.getInstance(this).newTracker(
					PROPERTY_ID);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the static layout is set here; the status list is fetched and built in onResume,
		// which follows onCreate and runs again whenever the activity comes back.
		setContentView(R.layout.activity_first);

		context = this;
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.first, menu);
		return true;
	}

	// checks that Google Play services are available, shows an error dialog otherwise
	@Override
	protected void onStart() {
		super.onStart();
		// Only the three codes below bring up the Play services error dialog; any other
		// non-success code passes without notice.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| resultCode == ConnectionResult.SERVICE_MISSING
				|| resultCode == ConnectionResult.SERVICE_DISABLED) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
					this, 69);
			dialog.show();
		}
	}

	@Override
	protected void onResume() {
		// A fresh parser, list and layout are made on every call, including the direct call from
		// Refresh, so filter changes made in FilterSettings apply when the user returns.
		super.onResume();
		// these values are re-initialized on every resume, so filter changes are picked up
		entries = new ArrayList<LineEntry>();
		parser = new XMLParser();
		mainLayout = new LayoutBuilder();	
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		parsingThread = new Thread() {
			public void run() {
				parseXMLThread();
			}
		};
		// Starts an asynchronous fetch and returns at once; the list is built later in
		// onPostExecute.
		runParsing();

		if (adView != null) {
			adView.resume();
		}
		
		// Assigned after the fetch starts but still before the list is built, because
		// onPostExecute is queued on the main thread and can't run until this method returns.
		favorites = new Favorite(this); 			
	}
	
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Dismissing the progress dialog here keeps it from outliving the activity window when the
		// activity goes away mid-fetch.
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Sends one event hit with the given category, action, label and value through the app
	 * tracker; menu choices, row taps and every dialog from showError report through here.
	 */
	private void reportEvent(String categoryId, String actionId, String labelId,
               Long value) {
	       // Sending an event to the tracker:
	       Tracker t = getTracker(
	           TrackerName.APP_TRACKER);

	
	       t.send(new HitBuilders.EventBuilder()
        .setCategory(categoryId)
        .setAction(actionId)
        .setLabel(labelId)
        .setValue(value)
        .build());
	}

	// actions performed from the top action bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.v("Clicked", "Item ID:" + item.getItemId());
		// Every menu choice counts toward the rating prompt and sends a generic OpenMenu event
		// before the event for the chosen item.
		registerAClick();

		//using google analytics
		reportEvent("UserClick", "Menu", "OpenMenu", 1L);
		
		
		switch (item.getItemId()) {
		case R.id.action_filter:
			reportEvent("UserClick", "Menu", "ChooseFilters", 1L);
			Intent filterSettings = new Intent(this, FilterSettings.class);
			startActivity(filterSettings);

			break;

		case R.id.action_refresh:
			reportEvent("UserClick", "Menu", "ChoooseRefersh", 1L);
			// Refresh reruns onResume directly, which discards the current list and layout and
			// fetches again.
			onResume();
			break;

		case R.id.action_share:
			reportEvent("UserClick", "Menu", "ChooseShare", 1L);
			shareLineStatus();
			break;

		case R.id.action_feedback:
			reportEvent("UserClick", "Menu", "ChooseFeedback", 1L);
			sendFeedback();
			break;

		case R.id.action_rate:
			reportEvent("UserClick", "Menu", "ChooseRate", 1L);
			rateApplication();
			break;

		case R.id.action_about:
			reportEvent("UserClick", "Menu", "ChooseAbout", 1L);
			showAbout();
			break;
			
		case R.id.action_bustime:
			reportEvent("UserClick", "Menu", "ChooseBusTime", 1L);
			// Bus times and train times call registerAClick a second time, so each of these
			// choices adds two to the count.
			registerAClick();
			showBusTimes();
			break;
		case R.id.action_traintime:
			reportEvent("UserClick", "Menu", "ChooseTrainTime", 1L);
			registerAClick();
			showTrainTimes();
			break;

		default:
			Log.e("Clicked", "item doesn't exist");
			break;
		}

		// True for every id, unknown ones included, so the selection is always treated as handled
		// here.
		return true;
	}

	private void showBusTimes() {

		// Opens the fixed bus-times link in whatever app handles ACTION_VIEW; if none can, the
		// exception is only logged and the user sees nothing.
		try {
			Intent busTimeIntent = new Intent(Intent.ACTION_VIEW);
			busTimeIntent.setData(Uri.parse(BUSTIME_URL));
			startActivity(busTimeIntent);
		} catch (Exception e) {
			Log.e("rateApplication", e.toString());
			e.printStackTrace();
		}
	}
	
	private void showTrainTimes() {

		try {
			Intent trainTimeIntent = new Intent(Intent.ACTION_VIEW);
			trainTimeIntent.setData(Uri.parse(TRAINTIME_URL));
			startActivity(trainTimeIntent);
		} catch (Exception e) {
			Log.e("rateApplication", e.toString());
			e.printStackTrace();
		}
	}
	
	

	private void showAbout() {
		
	
		try {

			
			// The about box reuses showError's dialog, so it also reports a ShowError- event; the
			// version comes from the installed package, and a lookup failure lands in the catch.
			showError(
					getResources().getString(R.string.about_title),
					ABOUT_VERSION
							+ getPackageManager().getPackageInfo(
									getPackageName(), 0).versionName + "\n"
							+ "\n" + ABOUT_INFO);
			registerAClick();

		} catch (Exception e) {
			Log.e("ShowAbout", "Couldn't show about text");
			e.printStackTrace();
		}

	}

	private void registerAClick() {

		try {
			// The default count is a string resource parsed as an int; a non-numeric value throws
			// and the whole click is skipped by the catch.
			int clickUntilNow = sharedPref
					.getInt(getResources().getString(
							R.string.amount_of_clicks_for_now_key), Integer
							.valueOf(getResources().getString(
									R.string.amount_of_clicks_for_now_default)));
			boolean shouldAskARate = sharedPref.getBoolean(
					getResources().getString(R.string.should_ask_for_rate_key),
					true);
			SharedPreferences.Editor sharedPref_Edit = sharedPref.edit();

			// Example: a stored count of 49 becomes 50 on one click; the next click sees 50,
			// resets it to 0 and asks. Declining leaves the flag true, so the question returns
			// after another 50 clicks; after rateApplication the flag is false and neither branch
			// runs.
			if (clickUntilNow >= AMOUNT_OF_CLICKS_FOR_RATE && shouldAskARate) {
				// enough clicks, reset the counter and ask for a rate
				sharedPref_Edit.putInt(
						getResources().getString(
								R.string.amount_of_clicks_for_now_key), 0);
				sharedPref_Edit.commit();
				showRateQuestion();
			} else if (shouldAskARate) {
				clickUntilNow++;
				sharedPref_Edit.putInt(
						getResources().getString(
								R.string.amount_of_clicks_for_now_key),
						clickUntilNow);
				sharedPref_Edit.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean showRateQuestion() {

		// Rate goes through rateApplication, which turns the question off; No thanks only reports
		// the choice.
		AlertDialog.Builder rateQuestion = new AlertDialog.Builder(this);
		rateQuestion.setTitle(RATE_QUESTION_TITLE);
		rateQuestion.setMessage(RATE_QUESTION);

		rateQuestion.setPositiveButton("Rate!",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reportEvent("UserClick", "RateQuestion", "ChooseRate", 1L);
						rateApplication();
					}
				});

		rateQuestion.setNegativeButton("No thanks",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						reportEvent("UserClick", "RateQuestion", "ChooseNoRate", 1L);
					}
				});
		rateQuestion.show();

		return true;
	}

	private void rateApplication() {
		try {

			// Preferences are committed before the link is opened, so the question stays off even
			// if no app can open it; the count of -99999 keeps it far below the threshold.
			SharedPreferences.Editor sharedPref_Edit = sharedPref.edit();

			sharedPref_Edit
					.putBoolean(
							getResources().getString(
									R.string.should_ask_for_rate_key), false);
			sharedPref_Edit
					.putInt(getResources().getString(
							R.string.amount_of_clicks_for_now_key), -99999);
			sharedPref_Edit.commit();

			Intent rateIntent = new Intent(Intent.ACTION_VIEW);
			rateIntent.setData(Uri.parse(RATE_URL));
			startActivity(rateIntent);
		} catch (Exception e) {
			Log.e("rateApplication", e.toString());
			e.printStackTrace();
		}

	}

	// open an e-mail to the developer, prefilled with the screen parameters
	private void sendFeedback() {
		try {
			
			String screenParameters;
			// A throwaway LayoutBuilder of 3 rows is set up only to read its layout parameter
			// text, which opens the mail body.
			LayoutBuilder temporaryLayout = new LayoutBuilder();
			temporaryLayout.initLayout(context, 3);
			screenParameters = temporaryLayout.getLayoutParams() + "\n\n";
			
			// ACTION_SENDTO with a mailto Uri limits the chooser to mail apps and fills in the
			// recipient.
			Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", DEVLOPER_EMAIL, null));
			feedbackIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					FEEDBACK_EMAIL_SUBJECT);
			feedbackIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					screenParameters + FEEDBACK_EMAIL_TEXT);
			startActivity(Intent.createChooser(feedbackIntent, "Send feedback"));
		} catch (Exception e) {
			Log.e("sendFeedback", e.toString());
			e.printStackTrace();
		}

	}

	// set up what to do when share is chosen
	private void shareLineStatus() {

		// "noType" matches no entry type, so the first entry always opens a group header.
		String type = "noType";
		String toShare = "#MTA #NYC service status\n";
		try {

			boolean showedAtLeastOne = false;

			// An empty list means no fetch has delivered data yet, so the user is told to refresh
			// instead of sharing an empty message.
			if (entries.size() > 0)
			{
			// In favorites mode only favorite lines are listed, with no group headers; if none
			// match, a note is added and the full list below is shared as well.
			if (showOnlyFavorites)
			{
				Iterator<LineEntry> it2 = entries.iterator();
				LineEntry currLineEntry1;
				
				for (int i = 0; i < entries.size(); i++) {
					currLineEntry1 = it2.next();
					

					
					if (favorites.isFavorite(currLineEntry1.getLineName())) {
						showedAtLeastOne = true;
						toShare += currLineEntry1.getLineName() + SHARE_SEPERATOR
								+ currLineEntry1.getLineStatus() + "\n";
					}
				}
				if (!showedAtLeastOne)
				{
					toShare += "\n\n" + FAV_SHARE_No_FAV + "\n\n";
					showError("No favorites", "You have not selected any favorite lines, will share all selected lines for now" + "\n\n" +
											  "To set a line as favorite, long press on that line");
				}
			}
			
			// Full list grouped by type: a header is added each time the type differs from the
			// previous entry, so grouping relies on entries of one type being adjacent. Example:
			// subway A, subway B and bus X with buses off give the SUBWAY header, then A and B
			// each as name - status, and neither header nor line for X.
			if (!showedAtLeastOne)
			{
				Iterator<LineEntry> it2 = entries.iterator();
				LineEntry currLineEntry;
			
			for (int i = 0; i < entries.size(); i++) {
				currLineEntry = it2.next();

				if (!type.equalsIgnoreCase(currLineEntry.getType())) {
					type = currLineEntry.getType();
					if (type.equalsIgnoreCase(LINE_SUBWAY) && showSubway)
						toShare += "\n\n" + type.toUpperCase() + "\n";
					if (type.equalsIgnoreCase(LINE_BUS) && showBus)
						toShare += "\n\n" + type.toUpperCase() + "\n";
					if (type.equalsIgnoreCase(LINE_BT) && showBT)
						toShare += "\n\n" + LINE_BT_TEXT + "\n";
					if (type.equalsIgnoreCase(LINE_LIRR) && showLIRR)
						toShare += "\n\n" + type.toUpperCase() + "\n";
					if (type.equalsIgnoreCase(LINE_METRONORTH)
							&& showMetroNorth)
						toShare += "\n\n" + type.toUpperCase() + "\n";
				}

				if (type.equalsIgnoreCase(LINE_SUBWAY) && showSubway)
					toShare += currLineEntry.getLineName() + SHARE_SEPERATOR
							+ currLineEntry.getLineStatus() + "\n";
				if (type.equalsIgnoreCase(LINE_BUS) && showBus)
					toShare += currLineEntry.getLineName() + SHARE_SEPERATOR
							+ currLineEntry.getLineStatus() + "\n";
				if (type.equalsIgnoreCase(LINE_BT) && showBT)
					toShare += currLineEntry.getLineName() + SHARE_SEPERATOR
							+ currLineEntry.getLineStatus() + "\n";
				if (type.equalsIgnoreCase(LINE_LIRR) && showLIRR)
					toShare += currLineEntry.getLineName() + SHARE_SEPERATOR
							+ currLineEntry.getLineStatus() + "\n";
				if (type.equalsIgnoreCase(LINE_METRONORTH) && showMetroNorth)
					toShare += currLineEntry.getLineName() + SHARE_SEPERATOR
							+ currLineEntry.getLineStatus() + "\n";

			}
			}
			// The share link is appended in both modes; the subject is used by mail apps that read
			// it.
			toShare += SHARE_END;
			Intent shareLineStatus = new Intent(Intent.ACTION_SEND);
			shareLineStatus.putExtra(Intent.EXTRA_TEXT, toShare);
			shareLineStatus.putExtra(android.content.Intent.EXTRA_SUBJECT,
					EMAIL_SUBJECT);
			shareLineStatus.setType("text/plain");
			startActivity(Intent.createChooser(shareLineStatus,
					"Share Line Status"));
			} else {
				showError("Share Line Status", "It seems that there is no informaiton to share yet, please try to refresh and sahre again");
			}
		} catch (Exception e) {
			Log.e("shareResults", e.toString());
			e.printStackTrace();
			showError("Share Line Status", "Somethiing is wrong, we couldn't share the results");
		}

	}

	// setup parsing files
	private void parseXMLThread() {
		// Blocking network fetch and parse of the fixed status feed; it is run from doInBackground
		// so it stays off the main thread.
		parser.runXMLParser(URL_TO_PARSE);
	}

	// parse the file
	public void runParsing() {

		// onPreExecute and onPostExecute run on the main thread around the background fetch; the
		// progress dialog is not cancelable, so the user waits until the list is built.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(context);
				pd.setTitle(getResources().getString(R.string.updating_title));
				pd.setMessage(getResources().getString(R.string.updating_body));
				pd.setCancelable(false);
				pd.setIndeterminate(true);

				pd.show();
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					// Fetch errors are only printed, so onPostExecute still runs and reports the
					// empty result.
					parseXMLThread();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				try {
					// Entries are read from the parser only here, on the main thread, after the
					// background fetch is done. A failed fetch still reaches this step, with no
					// entries, and says so.
					if (pd != null) {
						entries = parser.getEntries();
						buildEntryString(entries);
						pd.dismiss();
						if (entries.isEmpty()) {
							showError("Update failed", "We couldn't get the service status, please check your connection and refresh");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute((Void) null);
	}

	// build the entry list
	private void buildEntryString(ArrayList<LineEntry> _entries) {
		
		// Counts rows actually built, which can be fewer than the entries after filtering.
		int actualNumOfRows = 0;
		try {
			// Each filter is reread from preferences on every build, defaulting to a boolean
			// parsed from a string resource.
			showSubway = sharedPref.getBoolean(getResources().getString(
					R.string.filter_settings_showSubway_key),
					Boolean.valueOf(getResources().getString(
							R.string.filter_settings_showSubway_default)));
						

			showBus = sharedPref.getBoolean(getResources().getString(
					R.string.filter_settings_showBus_key),
					Boolean.valueOf(getResources().getString(
							R.string.filter_settings_showBus_default)));
			
			showBT = sharedPref.getBoolean(getResources().getString(
					R.string.filter_settings_showBT_key),
					Boolean.valueOf(getResources().getString(
							R.string.filter_settings_showBT_default)));
			
			showLIRR = sharedPref.getBoolean(getResources().getString(
					R.string.filter_settings_showLIRR_key),
					Boolean.valueOf(getResources().getString(
							R.string.filter_settings_showLIRR_default)));
			
			showMetroNorth = sharedPref.getBoolean(getResources().getString(
					R.string.filter_settings_showMetroNorth_key),
					Boolean.valueOf(getResources().getString(
							R.string.filter_settings_showMetroNorth_default)));
			
			showOnlyFavorites = sharedPref.getBoolean(getResources().getString(
					R.string.filter_show_only_favorite_key),
					Boolean.valueOf(getResources().getString(
							R.string.filter_show_only_favorite_default)));
		
			boolean showedAtLeastOne = false;
			
			Iterator<LineEntry> it2 = _entries.iterator();
			LineEntry currLineEntry2;
			numOfRows = _entries.size();

			// The layout is sized for every entry even though filtering may build fewer rows.
			mainLayout.initLayout(this, numOfRows);

			
			
			if (showOnlyFavorites)
			{
				Iterator<LineEntry> it3 = _entries.iterator();
				LineEntry currLineEntry1;

				// Favorites mode ignores the per-type filters. Example: with only the third entry
				// a favorite, the first two entries advance the id counter without rows, so the
				// one row built carries the id that showDetails and longClick map back to the
				// third entry.
				for (int i = 0; i < numOfRows; i++) {
					currLineEntry1 = it3.next();
										
					if (favorites.isFavorite(currLineEntry1.getLineName())) {
						mainLayout.buildRow(currLineEntry1.getLineName(),
								currLineEntry1.getLineStatus(), favorites.isFavorite(currLineEntry1.getLineName()));
						actualNumOfRows++;
						showedAtLeastOne = true;
					} 
					else
						mainLayout.incLastId();
				}

				if (!showedAtLeastOne)
				{
					// No row was built in the loop above, so the id counter is reset before the
					// full list is numbered again from the start.
					mainLayout.resetLastID_UseWithCaution();
					
					showError("No favorites", "You have not selected any favorite lines, showing all lines for now" + "\n" +
							  "To set a line as favorite, long press on that line");
				}
			}
			
			// Reached when favorites mode is off or found no favorites; entries of a disabled or
			// unknown type only advance the id counter.
			if (!showedAtLeastOne)
			{
				for (int i = 0; i < numOfRows; i++) {
					currLineEntry2 = it2.next();
					
					if (currLineEntry2.getType().equalsIgnoreCase(LINE_SUBWAY)
							&& showSubway) {
						mainLayout.buildRow(currLineEntry2.getLineName(),
								currLineEntry2.getLineStatus(), favorites.isFavorite(currLineEntry2.getLineName()));
						actualNumOfRows++;
					} else if (currLineEntry2.getType().equalsIgnoreCase(
							LINE_BUS)
							&& showBus) {
						mainLayout.buildRow(currLineEntry2.getLineName(),
								currLineEntry2.getLineStatus(), favorites.isFavorite(currLineEntry2.getLineName()));
						actualNumOfRows++;
					} else if (currLineEntry2.getType().equalsIgnoreCase(
							LINE_BT)
							&& showBT) {
						mainLayout.buildRow(currLineEntry2.getLineName(),
								currLineEntry2.getLineStatus(), favorites.isFavorite(currLineEntry2.getLineName()));
						actualNumOfRows++;
					} else if (currLineEntry2.getType().equalsIgnoreCase(
							LINE_LIRR)
							&& showLIRR) {
						mainLayout.buildRow(currLineEntry2.getLineName(),
								currLineEntry2.getLineStatus(), favorites.isFavorite(currLineEntry2.getLineName()));
						actualNumOfRows++;
					} else if (currLineEntry2.getType().equalsIgnoreCase(
							LINE_METRONORTH)
							&& showMetroNorth) {
						mainLayout.buildRow(currLineEntry2.getLineName(),
								currLineEntry2.getLineStatus(), favorites.isFavorite(currLineEntry2.getLineName()));
						actualNumOfRows++;
					} else {
						mainLayout.incLastId();
					}
				}

				// With all five types off, one placeholder row is built and counted so it gets
				// listeners like any other row.
				if (!showSubway && !showBus && !showBT && !showLIRR && !showMetroNorth) {
					mainLayout.buildRow("EMPTY",
							"You have filtered all lines", false);				
					actualNumOfRows++;
					showError("No rows", "You have not selected any lines to show");
				}
			}

			// From here numOfRows means built rows; the listener loop takes that many ids from
			// getRowIDs in order.
			numOfRows = actualNumOfRows;

			// Replaces the whole screen with the new layout, which is why the ad view reference is
			// taken again right after.
			setContentView(mainLayout.getLayout());
			adView = mainLayout.getAdView();

			rowIDs = mainLayout.getRowIDs();
			rows = new TableLayout[numOfRows];

			for (int i = 0; i < numOfRows; i++) {
				rows[i] = findViewById(rowIDs[i]);
				rows[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						registerAClick();
						// The row id, the entry's 1-based position, is sent as the event value and
						// used to look up the entry.
						reportEvent("UserClick", "MainView", "ChooseAnEntry", (long) v.getId());
						showDetails(v.getId());
					}
				});
				rows[i].setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						registerAClick();
						reportEvent("UserClick", "MainView", "ChooseAnEntryLongClick", (long) v.getId());
						longClick(v);
						// Returning true consumes the long press, so the click listener does not
						// also fire.
						return true;
					}
				});
			}
		} catch (Exception e) {
			// A failure anywhere leaves the screen as far as it got, with no message to the user.
			e.printStackTrace();
		}

	}

	public void longClick(View _view)
	{
		try {

			// adding/removing favorite
			
			Iterator<LineEntry> it2 = entries.iterator();
			LineEntry currLineEntry2 = new LineEntry();

			// The view is taken as a row whose first child holds the star icon as its own first
			// child; any other structure throws a ClassCastException that the catch absorbs.
			ViewGroup vg = (ViewGroup) _view;
			ViewGroup vg2 = (ViewGroup) vg.getChildAt(0);


			// Walks id steps to reach the entry at that 1-based position; an id past the list end
			// makes next() throw, and the catch absorbs it without toggling anything.
			for (int i = 0; i < _view.getId(); i++) {
				currLineEntry2 = it2.next();
			}

			
			// Favorites are keyed by line name; only the icon is switched in place and the list is
			// not rebuilt, so a favorites-only screen keeps the row until the next resume.
			if (favorites.isFavorite(currLineEntry2.getLineName()))
			{
				favorites.removeFavorite(currLineEntry2.getLineName());
				((ImageView) vg2.getChildAt(0)).setImageResource(R.drawable.favorite_no);
				return;
			} 
			
			favorites.addFavorite(currLineEntry2.getLineName());
			((ImageView) vg2.getChildAt(0)).setImageResource(R.drawable.favorite_yes);
	
			
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Shows one line's details. The row id is used as a 1-based position into entries, which only
	 * holds because skipped entries still advance the layout's id counter. With an id of 0 the
	 * loop never runs and the blank LineEntry is shown. The placeholder row of a screen with every
	 * type filtered out has an id past the entries and shows the same notice as when it was built.
	 */
	public void showDetails(int entryID_) {

		if (entryID_ > entries.size()) {
			showError("No rows", "You have not selected any lines to show");
			return;
		}

		Iterator<LineEntry> it2 = entries.iterator();
		LineEntry currLineEntry2 = new LineEntry();

		for (int i = 0; i < entryID_; i++) {
			currLineEntry2 = it2.next();
		}

		String title = currLineEntry2.getType() + "-"
				+ currLineEntry2.getLineName() + "-"
				+ currLineEntry2.getLineStatus();
		String details;

		// Only the exact, case-sensitive status GOOD SERVICE gets the short message; any other
		// status shows the update date and time and the line's HTML text reduced to plain text.
		if (!currLineEntry2.getLineStatus().equals("GOOD SERVICE")) {
			details = "Last updated on:" + "\n"
					+ currLineEntry2.getLineDate() + "-"
					+ currLineEntry2.getLineTime() + "\n" + "\n";
			details = details
					+ Html.fromHtml(currLineEntry2.getLineText()).toString();
		} else {
			details = "There is good service for the "
					+ currLineEntry2.getLineName() + "\n"
					+ "There is nothing to report";
		}

		// Detail dialogs go through showError too, so each one also reports a ShowError- event.
		showError(title, details);
	}

	/**
	 * Shared dialog for errors, notices, the about box and line details; its title becomes the
	 * event label, pressing Ok counts a click, and it always returns true.
	 */
	public boolean showError(String errorTitle, String error) {

		AlertDialog.Builder errorForm = new AlertDialog.Builder(this);
		errorForm.setTitle(errorTitle);
		errorForm.setMessage(error);

		errorForm.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						registerAClick();
					}
				});

		reportEvent("Automated","ShowError-", errorTitle, 1L);

		errorForm.show();

		return true;
	}

}//END OF MAIN
