/*
 * Shows the preference screen from root_preferences as the activity's whole content.
 */
package de.lorrovik.TurboTacho;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends BasicActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only on a fresh start; after recreation the restored fragment is already in place and
    // replacing it would discard it.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content, new SettingsFragment())
          .commit();
    }
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
  }
}
