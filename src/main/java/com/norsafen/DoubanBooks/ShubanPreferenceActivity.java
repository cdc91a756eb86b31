/*
 * Shows the settings screen from the preferences XML, limits the items-per-page field to numeric
 * input, and reloads GlobalPreference's settings when the screen closes.
 */
package com.norsafen.DoubanBooks;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.text.InputType;

import com.norsafen.DoubanBooks.data.GlobalPreference;

public class ShubanPreferenceActivity extends PreferenceActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        EditTextPreference itemsNumPreference = (EditTextPreference)findPreference(getResources().getString(R.string.pref_items_num_per_page));
        itemsNumPreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected void onPause()
    {
        // Reloads only when finishing, so settings are read once when the user leaves, not on
        // every pause.
        if (isFinishing())
            GlobalPreference.GetInstance().ReadPreferenceSettings();
        super.onPause();
    }
}
