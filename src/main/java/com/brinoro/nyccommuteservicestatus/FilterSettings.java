/*
 * Inflates the check boxes from the filter_settings XML resource, and each box stores its own
 * value when toggled. The tests see the main screen change only after it is left and resumed.
 */
package com.brinoro.nyccommuteservicestatus;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * The filter screen: which kinds of lines the main view shows, and whether only favorites. The
 * check boxes are stored in the default shared preferences under the filter_* keys.
 * */

public class FilterSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.filter_settings);
	}
}
