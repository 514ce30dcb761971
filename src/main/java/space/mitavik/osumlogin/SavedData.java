/*
 * Wraps the app's default shared preferences; each getSharedPreferencesEditor call returns a new
 * editor, so changes must be committed or applied on the editor that made them.
 */
package space.mitavik.osumlogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SavedData {
    private final SharedPreferences mSharedPreferences;

    public SavedData(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public SharedPreferences.Editor getSharedPreferencesEditor() {
        return mSharedPreferences.edit();
    }
}
