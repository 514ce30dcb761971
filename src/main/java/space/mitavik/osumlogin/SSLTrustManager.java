/*
 * Chooses the socket factory for the app's own HTTPS requests by reading the saved "handle SSL"
 * setting on every call, so a change takes effect at the next request.
 */
package space.mitavik.osumlogin;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLTrustManager {
    // With "handle SSL" on, the portal's certificate is accepted even when untrusted, as the WebView's pages are.
    public static SSLSocketFactory setup(Context context) throws IOException {
        // With the setting off, the platform's default factory is used, and it rejects
        // certificates outside the device's trust store.
        if (!new LoginSavedData(context).isHandleSSL())
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Neither check throws, so every server chain passes; the null key managers and random
            // source take the platform defaults.
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wrapped so callers handle it like any other failed connection.
            throw new IOException(e);
        }
    }
}
