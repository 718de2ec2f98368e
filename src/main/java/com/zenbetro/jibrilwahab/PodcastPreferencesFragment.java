package com.zenbetro.jibrilwahab;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * The listener is registered in onResume and removed in onPause, so summaries follow changes only
 * while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference playModePreference;

  @Override
  public final void a() {
    if (this.a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    } else {
      // screen has the preference tree of this fragment
      PreferenceScreen screen = this.a_4.a(d_3, this.b());

      // Replace the current preference screen if it differs.
      android.support.v7.preference.d preferenceManager = this.a_4;
      boolean screenChanged;
      // l() is called on the old screen only when a different screen replaces a non-null one.
      if (screen != preferenceManager.c) {
        if (preferenceManager.c != null) {
          preferenceManager.c.l();
        }
        preferenceManager.c = screen;
        screenChanged = true;
      } else {
        screenChanged = false;
      }

      // Only a changed, non-null screen sets b and posts message 1. The hasMessages check keeps at
      // most one such message pending.
      if (screenChanged && screen != null) {
        this.b = true;
        if (this.c && !this.e.hasMessages(1)) {
          this.e.obtainMessage(1).sendToTarget();
        }
      }

      // Get the play mode preference from the screen by its key.
      playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
    }
  }

  @Override
  public void onResume() {
    // Relies on a() having found a preference keyed DEFAULT_PLAY_MODE.
    super.onResume();

    // Show the current value as the summary.
    playModePreference.a((CharSequence) playModePreference.f().toString());

    // Register listeners that when the shared preferences change notify us of changes.
    SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
    // Must stay paired with the unregister call in onPause.
    if (null != sharedPreferences)
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
    if (null != sharedPreferences)
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys with no ListPreference on this screen are ignored.
    Preference preference = this.a(key);
    if(preference instanceof ListPreference) { // keep the summary in sync with the selected entry
      ListPreference listPreference = (ListPreference) preference;
      preference.a(listPreference.f());
    }
  }
}
