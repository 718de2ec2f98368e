package com.zenbetro.jibrilwahab;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The listener is registered in onResume and removed in onPause, so summaries follow changes only
 * while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference playModePreference;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);

    // Get the play mode preference from the screen by its key.
    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onResume() {
    // Relies on onCreatePreferences having found a preference keyed DEFAULT_PLAY_MODE.
    super.onResume();

    // Show the current value as the summary.
    playModePreference.setSummary(playModePreference.getEntry().toString());

    // Register listeners that when the shared preferences change notify us of changes.
    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Must stay paired with the unregister call in onPause.
    if (null != sharedPreferences)
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (null != sharedPreferences)
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys with no ListPreference on this screen are ignored.
    Preference preference = findPreference(key);
    if(preference instanceof ListPreference) { // keep the summary in sync with the selected entry
      ListPreference listPreference = (ListPreference) preference;
      preference.setSummary(listPreference.getEntry());
    }
  }
}
