package com.seldator.httpcommander.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.seldator.httpcommander.R;

/**
 * Edits the default shared preferences that Utils.readPrefernces reads on every ConnectionsList
 * start.
 */
public class PreferencesActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
