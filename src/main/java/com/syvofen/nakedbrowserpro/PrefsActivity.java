/*
 * Builds the main settings screen from the prefs XML and then hides entries that do not apply to
 * the running Android API level or device. It also edits a few summaries. Each removal first looks
 * the preference up by key and removes it only when that lookup finds it, so a key missing from
 * the XML is skipped. The parent is then fetched by its own key and cast to a category or screen.
 * The shared setUpActivity call comes last, after the list is final.
 */
package com.syvofen.nakedbrowserpro;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public final class PrefsActivity extends PreferenceActivity {

	@Override // android.preference.PreferenceActivity
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.prefs);

		Preference pref;

		// Below API 16, prefetch policy and long-press text selection are dropped; the latter
		// lives in a PreferenceScreen rather than a PreferenceCategory, hence the different cast.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // 16
			if ((pref = this.findPreference("_prefetchpolicy")) != null)
				((PreferenceCategory) this.findPreference("category_etc")).removePreference(pref);
			
			if ((pref = this.findPreference("longpresstextselect")) != null)
				((PreferenceScreen) this.findPreference("category_gestures")).removePreference(pref);
		}
		if (Build.VERSION.SDK_INT < 14) {
			if ((pref = this.findPreference("_nfcpushallowed")) != null)
				((PreferenceCategory) this.findPreference("category_etc")).removePreference(pref);
		}
		if (Build.VERSION.SDK_INT < 9) {
			if ((pref = this.findPreference("systemdownloader")) != null)
				((PreferenceCategory) this.findPreference("category_etc")).removePreference(pref);
		}
		// On API 11 and up, altmodifier stays only when the device reports the
		// "org.chromium.arc.device_management" feature; below API 11 no check runs and it stays.
		if (Build.VERSION.SDK_INT > 10) {
			PackageManager pkgManager = this.getPackageManager();
			
			if (!pkgManager.hasSystemFeature("org.chromium.arc.device_management")) {
				if ((pref = this.findPreference("altmodifier")) != null)
					((PreferenceCategory) this.findPreference("category_etc")).removePreference(pref);
			}
		}
		// altmediamethod is kept on API 16 only.
		if (Build.VERSION.SDK_INT != 16) {
			if ((pref = this.findPreference("altmediamethod")) != null)
				((PreferenceCategory) this.findPreference("category_etc")).removePreference(pref);
		}
		// forceyoutubeapp is kept only on API 17 to 20 inclusive; for example API 16 and API 21
		// both remove it.
		if (Build.VERSION.SDK_INT < 17 || Build.VERSION.SDK_INT > 20) {
			if ((pref = this.findPreference("forceyoutubeapp")) != null)
				((PreferenceCategory) this.findPreference("category_etc")).removePreference(pref);
		}
		// On API 19 and up the plain layout algorithm, plugins and zoom level entries go, plus
		// high render priority from API 24; on API 18 and below the API-19 layout algorithm entry
		// goes instead, so at most one layout algorithm entry is shown.
		if (Build.VERSION.SDK_INT > 18) {
			if ((pref = this.findPreference("_layoutalgorithm")) != null)
				((PreferenceCategory) this.findPreference("category_zoom")).removePreference(pref);
			if ((pref = this.findPreference("_plugins")) != null)
				((PreferenceCategory) this.findPreference("category_etc")).removePreference(pref);
			if ((pref = this.findPreference("_zoomlevel")) != null)
				((PreferenceCategory) this.findPreference("category_zoom")).removePreference(pref);
			if (Build.VERSION.SDK_INT > 23) {
				if ((pref = this.findPreference("_highrenderpriority")) != null)
					((PreferenceCategory) this.findPreference("category_etc")).removePreference(pref);
			}
		}
		else
			if ((pref = this.findPreference("_layoutalgorithm19api")) != null)
				((PreferenceCategory) this.findPreference("category_zoom")).removePreference(pref);
		
		// Below API 19 the image policy summary gets an extra sentence appended to its XML
		// summary.
		if (Build.VERSION.SDK_INT < 19) {
			if ((pref = this.findPreference("_imagepolicy")) != null) {
				pref.setSummary(pref.getSummary() + " May also need to reload page on some sites/devices.");
			}			
		}
	
		// Remove "_textsize" on API 14+ and "_textzoom" on older versions
		pref = this.findPreference(
				Build.VERSION.SDK_INT > 13
				?
				"_textsize"
				:
				"_textzoom");
		
		if (pref != null)
			((PreferenceCategory) this.findPreference("category_zoom")).removePreference(pref);
		
		// From API 16 the zoom buttons summary is replaced outright rather than appended to.
		if (Build.VERSION.SDK_INT > 15)
			this.findPreference("_zoombuttons").setSummary("Only tabs created after disabling this will obey the setting, some Android versions.");
		
		NakedBrowserProActivity.setUpActivity(this);
	}
}
