/*
 * Lets the user edit the preferences file that the wallpaper engine listens to, so a change made
 * here reaches the engine's handler. After the layout loads, a posted task fills the "source" list
 * with display labels and the keys that fetchImage compares against. The listener is registered in
 * onCreate and removed in onDestroy.
 */
package com.galreza.stumblr.mobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.brilliancemobility.couture.R;

/**
 * Settings of wallpaper
 */
public class WallpaperSettings extends PreferenceActivity implements Runnable,
		SharedPreferences.OnSharedPreferenceChangeListener
{
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(Wallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.wallpapersettings);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Posting defers run until onCreate has returned, so the preference from the layout can be
		// found.
		handler.post(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	@Override
	public void run()
	{
		try
		{
			ListPreference list = (ListPreference) findPreference("source");
			// Parallel arrays: label i is stored as key i; "bookmarks" matches no remote source in
			// fetchImage, so it uses the bookmark fallback.
			CharSequence values[] = { "My Blog", "Bookmarks", "Following", "Dashboard", "Likes" };
			CharSequence vals[] = { "myblog", "bookmarks", "following", "dashboard", "likes" };
			//display names as entries, stored keys as entry values
			list.setEntryValues(vals);
			list.setEntries(values);
		}
		catch (Exception e)
		{
			Log.e("Prefs", "load", e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
				this);
		super.onDestroy();
	}
}
