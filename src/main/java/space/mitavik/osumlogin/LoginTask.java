/*
 * Drives a login to the usage portal inside a WebView and hands the resulting page HTML to an
 * OnLoginListener. The constructor configures the WebView, and init loads the redirect address.
 * onPageFinished then dispatches on the exact page URL. On the login page, injected JavaScript
 * calls back into HtmlHandler with the status message and the page HTML. The captcha image address
 * is parsed from that HTML and the image is downloaded on a background task. submit fills in and
 * clicks the form, and the home page that follows leads to the usage page, whose HTML goes to the
 * listener. captcha_url and the stored credentials are the state shared between these steps.
 */
package space.mitavik.osumlogin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import timber.log.Timber;

public class LoginTask {

    /**
     * Always false, so setupWebView never changes the WebView's visibility here.
     */
    private final boolean isDebuggingEnabled = false;
    private final Context mContext;
    private final WebView mWebView;
    private final OnLoginListener mOnLoginListener;
    private final LoginSavedData mLoginSavedData;

    /**
     * Set only by submit, once a form has been submitted; null until then.
     */
    private String mUsername;
    String mPassword;

    /**
     * Last captcha address parsed from the login page; while it is null, refreshCaptcha restarts
     * the flow through init instead.
     */
    private String captcha_url = null;

    /**
     * Construction starts loading at once, so the listener must be ready for callbacks before this
     * returns.
     */
    public LoginTask(Context context, WebView webView, OnLoginListener onLoginListener) {
        mContext = context;
        mWebView = webView;
        mOnLoginListener = onLoginListener;
        mLoginSavedData = new LoginSavedData(mContext);
        setupWebView(isDebuggingEnabled);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(Boolean debugging) {
        if (debugging)
            mWebView.setVisibility(View.VISIBLE);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setSaveFormData(false);
        // Page images are never loaded; the captcha is fetched separately by getCaptcha.
        mWebView.getSettings().setLoadsImagesAutomatically(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            mWebView.getSettings().setSavePassword(false);
        // The javascript: URLs in onPageFinished call this object's methods by the name
        // HtmlHandler to pass page content back to Java.
        mWebView.addJavascriptInterface(new HtmlHandler(), "HtmlHandler");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Timber.d("onPageStarted: %s", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Timber.d("onPageFinished: %s", url);
                // Matching is by exact string, so any other address, including the redirect URL,
                // triggers nothing.
                switch (url) {
                    case SLT_URL.LOGIN:
                        // Two separate loads: if the message element is absent, indexing [0] gives
                        // undefined and reading innerHTML throws, so checkStatus is skipped, but
                        // the HTML load below still runs.
                        mWebView.loadUrl("javascript:HtmlHandler.checkStatus(document.getElementsByClassName('login_inv_message_text')[0].innerHTML);");
                        mWebView.loadUrl("javascript:HtmlHandler.receivedLoginHtml(document.documentElement.outerHTML);");
                        break;
                    case SLT_URL.HOME_PAGE:
                        // Reaching the home page follows a successful submit, so the usage page is
                        // loaded next to deliver its HTML.
                        mWebView.loadUrl(SLT_URL.USAGE_PAGE);
                        break;
                    case SLT_URL.USAGE_PAGE:
                        mWebView.loadUrl("javascript:HtmlHandler.receivedUsageHtml(document.documentElement.outerHTML);");
                        break;
                    case SLT_URL.SLT_WF:
                        mOnLoginListener.onLoginError(R.string.oops_something_went_wrong);
                        break;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                if (mLoginSavedData.isHandleSSL()) {
                    mOnLoginListener.onChangeState(R.string.handling_ssl);
                    handler.proceed();
                } else {
                    class SSLAlertBuilder extends AlertDialog.Builder {
                        public SSLAlertBuilder(Context context) {
                            super(context);
                            setMessage(R.string.continue_handling_ssl);
                            setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                    mLoginSavedData.setHandleSSL(true);
                                }
                            });
                            setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                }
                            });
                        }
                    }
                    new SSLAlertBuilder(mContext).show();
                }
            }

            // WebView reports this for any resource the page requests, not only the main document,
            // so one failed subresource reports a login error.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                mOnLoginListener.onLoginError(R.string.http_error);
            }
        });
    }

    /**
     * WebView invokes these methods on a thread other than the main one; checkStatus posts its
     * listener call to the main looper, while the other two act directly on the calling thread.
     */
    public class HtmlHandler {
        @JavascriptInterface
        public void receivedUsageHtml(String html) {
            mOnLoginListener.onReceiveHtml(html);
        }

        @JavascriptInterface
        public void receivedLoginHtml(String html) {
            // Parsing also stores the address in captcha_url, which refreshCaptcha later reuses.
            getCaptcha(getCaptchaUrl(html));
        }

        @JavascriptInterface
        public void checkStatus(final String loginStatusMsg) {
            // An empty message means nothing is shown on the login page, so no error is reported.
            if (!loginStatusMsg.equals("")) {
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mOnLoginListener.onLoginError(loginStatusMsg);
                    }
                });
            }
        }
    }


    private void init() {
        Timber.d("init");
        // Without a network nothing loads; a later refreshCaptcha or submit call runs init again.
        if (NetworkManager.isConnected(mContext)) {
            mWebView.loadUrl(SLT_URL.LOGIN_REDIRECT);
            mOnLoginListener.onChangeState(R.string.connecting);
        } else
            mOnLoginListener.onChangeState(R.string.no_network);
    }

    public void logout() {
        mWebView.loadUrl(SLT_URL.LOGOUT);
    }

    public void refreshCaptcha() {
        // With a known address only the image is fetched again; otherwise init reloads the login
        // page, whose parsing supplies a new address.
        if (captcha_url != null)
            getCaptcha(captcha_url);
        else
            init();
    }

    public void getCaptcha(String url) {

        // The download runs outside the WebView; the request carries the Cookie header from
        // NetworkManager.getCookies and the socket factory from SSLTrustManager.setup.
        class LoadCaptchaTask extends AsyncTask<String, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... urls) {
                try {
                    // An empty address, as getCaptchaUrl returns when no image matches, throws
                    // MalformedURLException here, an IOException, so null is returned.
                    URL url = new URL(urls[0]);
                    // The cast holds only for https addresses; captcha sources are resolved
                    // against the https BASE.
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Cookie", NetworkManager.getCookies());
                    urlConnection.setSSLSocketFactory(SSLTrustManager.setup(mContext));

                    try (InputStream inputStream = urlConnection.getInputStream()) {
                        // decodeStream gives null for data it cannot decode, so a null bitmap can
                        // also arrive after a successful request.
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any I/O failure ends here, so onLoadCaptcha must accept a null bitmap.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // onPostExecute runs on the main thread, so the listener can update views
                // directly.
                mOnLoginListener.onLoadCaptcha(bitmap);
            }
        }
        new LoadCaptchaTask().execute(url);
    }

    public String getCaptchaUrl(String html) {
        Document doc = Jsoup.parse(html);
        doc.setBaseUri(SLT_URL.BASE);
        // "abs:src" resolves the src attribute against the base URI set above; with no matching
        // image the result is an empty string, not null, so refreshCaptcha will retry that value
        // rather than call init.
        captcha_url = doc.select("img[src*=/SLTVasPortal-war/javax.faces.resource/dynamiccontent]").attr("abs:src");
        return captcha_url;
    }

    public void submit(String username, String password, String captcha) {
        // Filling the form works only while the login page is shown; otherwise the flow restarts
        // from init and these values are dropped.
        if (SLT_URL.LOGIN.equals(mWebView.getUrl())) {
            // Arguments must be non-null; an empty one reports an error without touching the page.
            if (!username.equals("") && !password.equals("") && !captcha.equals("")) {   // Check if the fields are filled.
                // Values are placed inside single-quoted JavaScript strings, so quotes must be escaped
                mWebView.loadUrl("javascript:document.getElementsByName('loginfrm:chngusername')[0].value='" + StringEscapeUtils.escapeEcmaScript(username) + "';void(0);");
                mWebView.loadUrl("javascript:document.getElementsByName('loginfrm:chngpassword')[0].value='" + StringEscapeUtils.escapeJava(password).replace("'", "\\'") + "';void(0);");
                mWebView.loadUrl("javascript:document.getElementsByName('loginfrm:chngcaptchs')[0].value='" + StringEscapeUtils.escapeEcmaScript(captcha) + "';void(0);");
                // The outcome arrives later through onPageFinished: the login page again with a
                // status message, or the home page.
                mWebView.loadUrl("javascript:document.getElementById('loginfrm:logbtn').click();");
                mOnLoginListener.onChangeState(R.string.submitting);
                // Stored before the outcome is known, so these hold the last submitted values even
                // after a failed login.
                this.mUsername = username;
                this.mPassword = password;
            } else
                mOnLoginListener.onLoginError(R.string.all_fields_required);
        } else
            init();
    }


    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
