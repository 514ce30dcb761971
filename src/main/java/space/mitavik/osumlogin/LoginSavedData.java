/*
 * Persists one boolean flag under the "handle_ssl" key in the shared preferences that SavedData
 * supplies; it reads false until set.
 */
package space.mitavik.osumlogin;

import android.content.Context;

public class LoginSavedData extends SavedData {
    public LoginSavedData(Context context) {
        super(context);
    }

    public boolean isHandleSSL() {
        return getSharedPreferences().getBoolean("handle_ssl", false);
    }

    public void setHandleSSL(boolean value) {
        getSharedPreferencesEditor().putBoolean("handle_ssl", value).apply();
    }
}
