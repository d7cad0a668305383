/*
 * Hosts a settings screen that edits one base-frequency preference, stored in a named
 * shared-preferences file. The activity puts the platform PreferenceFragment in place of its
 * content view and sends the action bar Up button to the parent activity. The fragment keeps the
 * preference's summary showing the current value followed by " Hz", both on load and after each
 * edit.
 */
package com.tallarel;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

public class Preferences
  extends AppCompatActivity
{
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // The platform fragment manager is used rather than the support one, because
    // PreferenceFragment comes from android.preference.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsPreferenceFragment()).commit();
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The action bar Up button enabled in onCreate.
    if (item.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(item);
    }
    NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
    return true;
  }
  
  public static class SettingsPreferenceFragment
    extends PreferenceFragment
    implements Preference.OnPreferenceChangeListener
  {
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // The file name must be set before addPreferencesFromResource, so the inflated preferences
      // read and write that file rather than the default one.
      getPreferenceManager().setSharedPreferencesName(getString(R.string.shared_prefs_name));
      addPreferencesFromResource(R.xml.preferences);
      findPreference(getString(R.string.pref_baseFreq_key)).setOnPreferenceChangeListener(this);
      EditTextPreference baseFreqPreference = (EditTextPreference)findPreference(getString(R.string.pref_baseFreq_key));
      // The summary is built from the stored text; for example, "440" is shown as "440 Hz".
      baseFreqPreference.setSummary(baseFreqPreference.getText() + " Hz");
      baseFreqPreference.setText(baseFreqPreference.getText());
    }
    
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
      EditTextPreference baseFreqPreference = (EditTextPreference)findPreference(getString(R.string.pref_baseFreq_key));
      baseFreqPreference.setSummary(newValue + " Hz");
      baseFreqPreference.setText((String)newValue);
      ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
      // Returning true accepts the edit, so the framework also saves newValue to the shared
      // preferences.
      return true;
    }
  }
}
