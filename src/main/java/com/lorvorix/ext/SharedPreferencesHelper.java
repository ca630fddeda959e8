/*
 * Thin static wrappers over private SharedPreferences files named by the caller: read a string
 * with a default, write one, or remove a key. Writes use commit, so they block until saved; each
 * call resolves the application context first.
 */
package com.lorvorix.ext;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper
{
	public static String getStringForKey(final Context theContext, String file, String key, String defaultValue)
	{
		return getPreferences(theContext, file).getString(key, defaultValue);
	}

	public static void setStringForKey(final Context theContext, String file, String key, String value)
	{
		getPreferences(theContext, file).edit().putString(key, value).commit();
	}

	public static void removeKey(final Context theContext, String file, String key)
	{
		getPreferences(theContext, file).edit().remove(key).commit();
	}

	private static SharedPreferences getPreferences(final Context theContext, String file)
	{
		return theContext.getApplicationContext().getSharedPreferences(file, Context.MODE_PRIVATE);
	}
}
