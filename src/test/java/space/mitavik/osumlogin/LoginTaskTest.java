/*
 * Robolectric tests that drive LoginTask by hand through its WebViewClient and JavaScript handler,
 * because the emulated WebView runs no pages or scripts. The test class is itself the listener and
 * records each callback as a string in events. The WebView subclass records every loadUrl,
 * including injected javascript: URLs. Together these let a test check, in order, both what was
 * reported and what was loaded. Captcha downloads finish asynchronously, so those tests poll with
 * idleUntil.
 */
package space.mitavik.osumlogin;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest implements OnLoginListener {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Events store resource ids rather than text, so the expected strings are built from the id as
     * well.
     */
    private static final String CONNECTING = "state " + R.string.connecting;
    private final List<String> urls = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final WebView webView = new WebView(activity) {
        @Override
        public void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    };

    public void onChangeState(int stringId) {
        events.add("state " + stringId);
    }

    public void onLoginError(int stringId) {
        events.add("error " + stringId);
    }

    public void onLoginError(String message) {
        events.add("error " + message);
    }

    public void onLoadCaptcha(Bitmap captcha) {
        events.add(captcha == null ? "no captcha" : captcha.getWidth() + "x" + captcha.getHeight());
    }

    public void onReceiveHtml(String html) {
        events.add(html);
    }

    // The portal's stand-in: a 7x5 PNG captcha over HTTPS, with an untrusted certificate.
    static MockWebServer captchaServer(int responses) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer server = new MockWebServer();
        // This self-signed certificate is outside the default trust, so the default factory fails
        // the handshake; false serves HTTPS directly rather than as a proxy tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Queue one PNG for each download expected to succeed; a failed handshake never reaches a
        // response.
        for (int i = 0; i < responses; i++)
            server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        return server;
    }

    static String captchaPage(MockWebServer server) {
        // The first image is a decoy; the captcha is the second one, an absolute dynamiccontent
        // URL on the local server.
        return "<img src='/logo.png'><img src='" + server.url("/SLTVasPortal-war/javax.faces.resource/dynamiccontent?id=1") + "'>";
    }

    static void idleUntil(List<String> events, int count) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 s), running pending main-looper work each
        // round; it returns quietly if the count is never reached and leaves the failure to the
        // test's assertions.
        for (int i = 0; i < 1000 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private LoginTask start() {
        return new LoginTask(activity, webView, this);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private LoginTask.HtmlHandler htmlHandler() {
        return (LoginTask.HtmlHandler) shadowOf(webView).getJavascriptInterface("HtmlHandler");
    }

    @Test
    public void startSetsUpWebViewAndConnectsOnlyOnline() {
        start();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertFalse(webView.getSettings().getSaveFormData());
        // With no active network, the second start reports no_network and loads nothing, which is
        // why only one URL is expected.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals(asList(SLT_URL.LOGIN_REDIRECT), urls);
        assertEquals(asList(CONNECTING, "state " + R.string.no_network), events);
    }

    @Test
    public void loginPageSendsMessageAndHtmlToHandler() {
        start();
        client().onPageFinished(webView, SLT_URL.LOGIN);
        // urls[0] is the redirect from start; the status check is injected before the HTML read.
        assertTrue(urls.get(1).startsWith("javascript:HtmlHandler.checkStatus("));
        assertTrue(urls.get(2).startsWith("javascript:HtmlHandler.receivedLoginHtml("));
        // An empty status adds no event, and a non-empty one appears as an error only after the
        // main looper runs.
        htmlHandler().checkStatus("");
        htmlHandler().checkStatus("Invalid captcha");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(CONNECTING, "error Invalid captcha"), events);
    }

    @Test
    public void captchaFailsUntrustedUntilHandleSSLThenRefreshDownloadsWithSessionCookie() throws Exception {
        MockWebServer server = captchaServer(1);
        CookieManager.getInstance().setCookie(SLT_URL.LOGIN, "JSESSIONID=abc");
        LoginTask task = start();
        // The first download fails because the certificate is untrusted while handle SSL is off,
        // and it is reported as a null captcha.
        htmlHandler().receivedLoginHtml(captchaPage(server));
        idleUntil(events, 2);
        new LoginSavedData(activity).setHandleSSL(true);
        // Refresh reuses the captcha URL already found and now goes through the accepting socket
        // factory.
        task.refreshCaptcha();
        idleUntil(events, 3);
        assertEquals(asList(CONNECTING, "no captcha", "7x5"), events);
        // The failed handshake recorded no request, so the only one taken is the successful
        // download, which carries the WebView's session cookie.
        assertEquals("JSESSIONID=abc", server.takeRequest().getHeader("Cookie"));
        // A relative src resolves against SLT_URL.BASE.
        assertEquals(SLT_URL.BASE + "/SLTVasPortal-war/javax.faces.resource/dynamiccontent?id=1",
                task.getCaptchaUrl("<img src='/SLTVasPortal-war/javax.faces.resource/dynamiccontent?id=1'>"));
        server.shutdown();
    }

    @Test
    public void submitFillsEscapedFormAndKeepsCredentials() {
        LoginTask task = start();
        webView.loadUrl(SLT_URL.LOGIN);
        // Values are escaped for a single-quoted JS string: it's becomes it\'s, and p\w'd becomes
        // p\\w\'d.
        task.submit("it's", "p\\w'd", "AB12");
        assertTrue(urls.get(2).endsWith("chngusername')[0].value='it\\'s';void(0);"));
        assertTrue(urls.get(3).endsWith("chngpassword')[0].value='p\\\\w\\'d';void(0);"));
        // urls[4] is left unchecked; the button click comes last.
        assertTrue(urls.get(5).endsWith("click();"));
        assertEquals(asList(CONNECTING, "state " + R.string.submitting), events);
        assertEquals("it's", task.getUsername());
        assertEquals("p\\w'd", task.getPassword());
    }

    @Test
    public void submitOffLoginPageOrRefreshWithoutCaptchaStartsOverAndEmptyFieldIsRefused() {
        LoginTask task = start();
        // The submit made off the login page and the refresh with no captcha found each reload the
        // redirect; the later submit with an empty password loads nothing and stores no
        // credentials.
        task.submit("user", "pass", "AB12");
        task.refreshCaptcha();
        webView.loadUrl(SLT_URL.LOGIN);
        task.submit("user", "", "AB12");
        assertEquals(asList(SLT_URL.LOGIN_REDIRECT, SLT_URL.LOGIN_REDIRECT, SLT_URL.LOGIN_REDIRECT, SLT_URL.LOGIN), urls);
        assertEquals("error " + R.string.all_fields_required, events.get(3));
        assertNull(task.getUsername());
    }

    @Test
    public void usagePageHtmlReachesCaller() {
        start();
        // The usage HTML passes straight to onReceiveHtml, with no wait on the looper.
        client().onPageFinished(webView, SLT_URL.HOME_PAGE);
        client().onPageFinished(webView, SLT_URL.USAGE_PAGE);
        assertEquals(SLT_URL.USAGE_PAGE, urls.get(1));
        assertTrue(urls.get(2).startsWith("javascript:HtmlHandler.receivedUsageHtml("));
        htmlHandler().receivedUsageHtml("<p>usage</p>");
        assertEquals("<p>usage</p>", events.get(1));
    }

    @Test
    public void portalAndHttpErrorsReachCaller() {
        start();
        client().onPageFinished(webView, SLT_URL.SLT_WF);
        // Null request and response must still produce http_error.
        client().onReceivedHttpError(webView, null, null);
        assertEquals(asList(CONNECTING, "error " + R.string.oops_something_went_wrong, "error " + R.string.http_error), events);
    }

    @Test
    public void sslErrorAsksUntilContinueIsSavedThenProceeds() {
        start();
        // Cancel saves nothing, so the next error shows the dialog again; Continue proceeds and
        // saves the choice, so the third error proceeds without a dialog.
        assertTrue(shadowOf(clickSslDialog(AlertDialog.BUTTON_NEGATIVE)).wasCancelCalled());
        assertTrue(shadowOf(clickSslDialog(AlertDialog.BUTTON_POSITIVE)).wasProceedCalled());
        assertTrue(shadowOf(sslError()).wasProceedCalled());
        assertEquals("state " + R.string.handling_ssl, events.get(1));
    }

    private SslErrorHandler sslError() {
        SslErrorHandler handler = new SslErrorHandler();
        client().onReceivedSslError(webView, handler, null);
        return handler;
    }

    private SslErrorHandler clickSslDialog(int button) {
        SslErrorHandler handler = sslError();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.continue_handling_ssl), shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        // Runs the work the click posted before the handler is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    @Test
    public void logoutLoadsLogoutPage() {
        start().logout();
        // urls[0] is the redirect from start.
        assertEquals(SLT_URL.LOGOUT, urls.get(1));
    }
}
