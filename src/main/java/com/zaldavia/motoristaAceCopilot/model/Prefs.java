/*
 * Reads and writes strings in the private preferences file PREFS_PRIVATE; setValue only stages
 * changes in one shared editor, so save must follow to persist them.
 */
package com.zaldavia.motoristaAceCopilot.model;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

	private SharedPreferences _prefs = null;
	private SharedPreferences.Editor _editor = null;

	public Prefs(Context context) {
		_prefs = context.getSharedPreferences("PREFS_PRIVATE",
				Context.MODE_PRIVATE);
		_editor = _prefs.edit();
	}

	public String getValue(String key, String defaultValue) {
		if (_prefs == null)
			return "Unknown";
		else
			return _prefs.getString(key, defaultValue);
	}

	public void setValue(String key, String value) {
		if (_editor == null)
			return;
		else
			_editor.putString(key, value);
	}

	public void save() {
		if (_editor == null)
			return;
		// commit writes synchronously; its boolean success result is ignored.
		_editor.commit();
	}
}
