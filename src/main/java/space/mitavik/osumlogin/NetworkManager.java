/*
 * Static helpers that report whether the device has a connected active network and read the
 * cookies the WebView holds for the login page.
 */
package space.mitavik.osumlogin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

public class NetworkManager {
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    // The WebView's login session, for requests of its own
    public static String getCookies() {
        return CookieManager.getInstance().getCookie(SLT_URL.LOGIN);
    }
}
