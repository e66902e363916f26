/*
 * The preference screen of res/xml/preferences.xml: catalog URL, network, language filter, update
 * URL, update check and frequency.
 */
package com.symbol.nlt.reader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
