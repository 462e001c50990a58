/*
 * Builds the settings screen from the settings XML resource when the fragment is created.
 */
package sk.dorvaro.hexagon.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import sk.dorvaro.flowerbuster.R;

/**
 * The settings: a switch for each key that Prefs reads, with the default its getter gives.
 */
public class SettingsFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
