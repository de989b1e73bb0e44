/*
 * initLayout must run before buildRow: it resets the counters, sizes rowIDs and creates the views
 * that buildRow fills. Every entry in the feed advances lastId, through buildRow or through
 * incLastId when the entry gets no row. A row's view id therefore stays its feed position, while
 * rowIDs lists those ids in the order the rows were shown. The screen text built here is returned
 * by getLayoutParams; the tests show it opening the feedback mail.
 */
package com.brinoro.nyccommuteservicestatus;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/*
 * Builds the main view: an ad banner above a scrolling list of rows, one row a line. A row is a
 * TableLayout whose id is its entry's 1-based position in the feed; its first child holds the
 * favorite star, the line's name and its status. It also reads the screen parameters.
 * */

public class LayoutBuilder {

	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	private Context context;
	private LinearLayout layout;
	private LinearLayout rowsLayout;
	private AdView adView;
	private String layoutParams;

	/**
	 * Feed position of the last entry handled, 1-based, used as the next row's view id. If the
	 * first two entries are skipped with incLastId, the first row built gets id 3.
	 */
	private int lastId;
	private int[] rowIDs;
	/**
	 * Number of rows built so far, which is also the next free slot in rowIDs.
	 */
	private int numOfBuiltRows;

	public void initLayout(Context _context, int numOfRows) {
		context = _context;
		lastId = 0;
		numOfBuiltRows = 0;
		// one id more than rows, for the placeholder row
		rowIDs = new int[numOfRows + 1];

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Gives, for example, "Screen: 1080x1920 pixels, 420 dpi, density 2.625", which is the
		// form the feedback test matches.
		layoutParams = "Screen: " + metrics.widthPixels + "x"
				+ metrics.heightPixels + " pixels, " + metrics.densityDpi
				+ " dpi, density " + metrics.density;

		adView = new AdView(context);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);
		// The ad request starts here, before the banner is attached to any window.
		adView.loadAd(new AdRequest.Builder().build());

		rowsLayout = new LinearLayout(context);
		rowsLayout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(context);
		// Only the rows scroll, because the banner is added to the outer layout above the
		// ScrollView and stays at the top.
		scrollView.addView(rowsLayout);

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(adView);
		layout.addView(scrollView);
	}

	public void buildRow(String lineName, String lineStatus, boolean isFavorite) {
		lastId++;

		ImageView star = new ImageView(context);
		// The tests read this resource id back to tell a favorite row from a plain one.
		star.setImageResource(isFavorite ? R.drawable.favorite_yes
				: R.drawable.favorite_no);

		TableRow cells = new TableRow(context);
		cells.addView(star);
		cells.addView(textCell(lineName));
		cells.addView(textCell(lineStatus));

		TableLayout row = new TableLayout(context);
		row.setId(lastId);
		// Column 1, the name, takes the spare width and pushes the status to the right edge.
		row.setColumnStretchable(1, true);
		row.addView(cells);
		rowsLayout.addView(row);

		rowIDs[numOfBuiltRows++] = lastId;
	}

	private TextView textCell(String text) {
		TextView cell = new TextView(context);
		cell.setText(text);
		cell.setPadding(16, 16, 16, 16);
		return cell;
	}

	// skips the position of an entry that gets no row
	public void incLastId() {
		lastId++;
	}

	// starts the positions again from the first entry
	public void resetLastID_UseWithCaution() {
		lastId = 0;
	}

	public int[] getRowIDs() {
		return rowIDs;
	}

	public LinearLayout getLayout() {
		return layout;
	}

	public AdView getAdView() {
		return adView;
	}

	public String getLayoutParams() {
		return layoutParams;
	}
}
