/*
 * Loads the browser data settings and, below API 21, removes the third-party cookie toggle from
 * category_allow before the shared activity setup runs.
 */
package com.syvofen.nakedbrowserpro;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public final class PrefsActivityBrowserProData extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.prefs_browser_data);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // 21
			Preference pref;
			
			if ((pref = this.findPreference("_allow3rdpartycookies")) != null)
				((PreferenceCategory) this.findPreference("category_allow")).removePreference(pref);
		}
		
		NakedBrowserProActivity.setUpActivity(this);
	}
}
