/*
 * Builds the wallpaper's preference screen from the lwp_settings XML resource.
 */
package com.valtevio.lwps.newyear;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen, opened by the settings star and by the wallpaper picker. The choices are
 * stored in the preferences the engine listens to, not in the default ones.
 */
public class ValteVioLWPSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before addPreferencesFromResource, so that the preferences built from the
		// XML read and write the named file.
		getPreferenceManager().setSharedPreferencesName(
				ValteVioLWP.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.lwp_settings);
	}
}
