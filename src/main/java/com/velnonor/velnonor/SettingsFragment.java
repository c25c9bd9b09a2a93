/*
 * Shows the preference screen from the settings_fragment XML resource, starting at rootKey when
 * one is given.
 */
package com.velnonor.velnonor;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_fragment, rootKey);
    }
}
