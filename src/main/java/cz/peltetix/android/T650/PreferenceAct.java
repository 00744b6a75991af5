package cz.peltetix.android.T650;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: units, sensor type, sound, battery type and Kv/Cv, stored in the default
 * shared preferences that the other screens read.
 */
public class PreferenceAct extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
