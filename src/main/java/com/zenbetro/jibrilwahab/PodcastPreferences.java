/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an Up button, and a
 * static reader for the chosen play mode. onCreate inflates the layout, swaps the fragment into
 * its content container and sets up the action bar. getPlayMode reads the DEFAULT_PLAY_MODE key
 * that the fragment's list preference writes.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must contain podcast_pref_content, the container the fragment replaces below.
    setContentView(R.layout.podcast_preferences_layout);

    // Display the fragment layout.
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

    // Set the action bar.
    toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    // Null when the layout has no toolbar and the theme supplies no action bar, so the title and
    // Up setup are then skipped.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }

  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    ActivityLifecycleHelper.onActivityStopped(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The Home/Up button closes the preferences.
    switch (item.getItemId()) {
      case android.R.id.home:
        // finish closes the screen, and the item still goes on to the superclass.
        finish();
        break;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  public static PlayMode getPlayMode(Context context) {
    // STREAM is the fallback both when no preferences are available and when the key was never
    // saved.
    PlayMode retVal = PlayMode.STREAM;
    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    if (null != sharedPreferences)
      retVal = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));

    return retVal;
  }
}
