/*
 * Keeps one boolean per line name in a private preferences file. A favorite is stored as true, and
 * a missing key reads as false, so removeFavorite deletes the key instead of writing false. Two
 * lines with the same name share one flag.
 */
package com.brinoro.nyccommuteservicestatus;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * The lines the user marked as favorite, by name, kept in the app's shared preferences so they
 * last across starts.
 * */

public class Favorite {

	private static final String FAVORITES_FILE = "favorites";

	private SharedPreferences favorites;

	public Favorite(Context context) {
		favorites = context.getSharedPreferences(FAVORITES_FILE,
				Context.MODE_PRIVATE);
	}

	public boolean isFavorite(String lineName) {
		return favorites.getBoolean(lineName, false);
	}

	public void addFavorite(String lineName) {
		favorites.edit().putBoolean(lineName, true).commit();
	}

	public void removeFavorite(String lineName) {
		favorites.edit().remove(lineName).commit();
	}
}
