/*
 * Shows the options screen from its XML resource and keeps the summaries of eight list preferences
 * set to the label that matches each stored value. The summary tables are parallel arrays: index i
 * gives the key, the resource array of values, the resource array of labels, and the default. The
 * change listener is registered in onResume and removed in onPause, so summaries update only while
 * the screen is visible. For Red.pro users, " [pro]" is also removed from the titles of top-level
 * preferences.
 */
package mobi.norvavo.red_pro;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

public class Options extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
 	/**
 	 * The four summary arrays must stay the same length and in the same order, because index i in
 	 * each describes the same preference.
 	 */
 	static private String[] summaryKeys = new String[] {
 		"notifyButton0",
 		"notifyButton1",
 		"notifyButton2",
 		"notifyButton3",
 		"notifyButton4",
 		"notifyButton5",
 		"portraitCols",
 		"landscapeCols",
 	};

 	static private int[] summaryEntryValues = new int[] {
 	 	R.array.commands,
 		R.array.commands,
 		R.array.commands,
 		R.array.commands,
 		R.array.commands,
 		R.array.commands,
 		R.array.cols,
 		R.array.cols,
 	};

 	static private int[] summaryEntries = new int[] {
 		R.array.command_labels,
 		R.array.command_labels,
 		R.array.command_labels,
 		R.array.command_labels,
 		R.array.command_labels,
 		R.array.command_labels,
 		R.array.cols,
 		R.array.cols,
 	};
 	static private String[] summaryDefaults = new String[] {
 		"(none)",
 		"(none)",
 		"(none)",
 		"(none)",
 		"(none)",
 		"(none)",
 		"4",
 		"4",
 	};
 	
 	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options);
	    
        getActionBar().show();
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case android.R.id.home: 
	    	finish();
	    	return true;
	    default:
	        return false;
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();

		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);

		customizeDisplay();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		setSummary(key);
	}
	
	/**
	 * For a key in the table, the table's default is used, so an unset portraitCols gives "4"; any
	 * other key falls back to "".
	 */
	public static String getString(SharedPreferences prefs, String key) {
		for (int i = 0 ; i < summaryKeys.length ; i++) {
			if (summaryKeys[i].equals(key)) {
				return prefs.getString(key, summaryDefaults[i]);
			}
		}
		
		return prefs.getString(key, "");
	}
	
	public void customizeDisplay() {
		for (int i = 0 ; i < summaryKeys.length ; i++) {
			setSummary(i);
		}
		
		// Only preferences directly under the root are renamed; titles inside nested screens are
		// left as they are.
		if (! Red.pro(this)) 
			return;
		
		final PreferenceScreen root = getPreferenceScreen();
		
		final int N = root.getPreferenceCount();
		for (int i = 0 ; i < N ; i++) {
			Preference p = root.getPreference(i);
			String title = p.getTitle().toString();
			if (title != null && title.contains(" [pro]")) {
				p.setTitle(title.replace(" [pro]", ""));
			}
		}		
	}
 
 	/**
 	 * Keys outside the summary table are ignored.
 	 */
 	public void setSummary(String key) {
 		for (int i = 0 ; i < summaryKeys.length ; i++) {
 			if (summaryKeys[i].equals(key)) {
 				setSummary(i);
 				return;
 			}
 		}
 	}
 	
 	/**
 	 * Finds the position of the stored value in the values array and shows the label at the same
 	 * position. If no entry matches, the summary is left unchanged. For the column settings both
 	 * arrays are the same, so the label equals the value.
 	 */
 	public void setSummary(int index) {
 		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
 		Resources res = getResources();

 		Preference preference = findPreference(summaryKeys[index]);
 		String value = prefs.getString(summaryKeys[index], summaryDefaults[index]);
 		String[] entries = res.getStringArray(summaryEntryValues[index]);
 		String[] texts = res.getStringArray(summaryEntries[index]);
 		
 		for (int i = 0 ; i < entries.length ; i++)
 			if (entries[i].equals(value)) {
 				preference.setSummary(texts[i]);
 				return;
 			}
 	}
}
