/*
 * Runs one full login against LoginTask, printing each callback and collecting the printed lines
 * so the test can wait for the asynchronous ones.
 */
package space.mitavik.osumlogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's example. Robolectric's WebView loads nothing, so it plays the WebView's part too.
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
    @Test
    public void login() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        List<String> printed = new ArrayList<>();
        LoginTask task = new LoginTask(activity, webView, new OnLoginListener() {
            public void onChangeState(int stringId) {
                print(activity.getString(stringId));
            }

            public void onLoginError(int stringId) {
                print("Error: " + activity.getString(stringId));
            }

            public void onLoginError(String message) {
                print("Error: " + message);
            }

            public void onLoadCaptcha(Bitmap captcha) {
                print("Captcha: " + captcha.getWidth() + "x" + captcha.getHeight());
            }

            public void onReceiveHtml(String html) {
                print("Usage page: " + html);
            }

            // Lines are also kept so idleUntil can wait for the captcha, which arrives from a
            // background download.
            private void print(String line) {
                System.out.println(line);
                printed.add(line);
            }
        });

        // The WebView's part, with a local server for the portal's captcha.
        MockWebServer portal = LoginTaskTest.captchaServer(1);
        new LoginSavedData(activity).setHandleSSL(true); // Continue, in the SSL dialog
        WebViewClient client = shadowOf(webView).getWebViewClient();
        LoginTask.HtmlHandler htmlHandler = (LoginTask.HtmlHandler) shadowOf(webView).getJavascriptInterface("HtmlHandler");
        // The task answers the login page by injecting JavaScript, which Robolectric doesn't run,
        // so the next steps call the handler directly.
        client.onPageFinished(webView, SLT_URL.LOGIN);
        // Makes the login page the WebView's current URL; a submit made from any other page starts
        // over instead of filling the form.
        shadowOf(webView).pushEntryToHistory(SLT_URL.LOGIN);
        htmlHandler.receivedLoginHtml(LoginTaskTest.captchaPage(portal));
        // Waits for two lines: the connecting state and the captcha size.
        LoginTaskTest.idleUntil(printed, 2);

        task.submit("user", "secret", "AB12");
        // Once the home page finishes, the task moves on to the usage page, and that page's finish
        // injects the script that reads its HTML.
        client.onPageFinished(webView, SLT_URL.HOME_PAGE);
        client.onPageFinished(webView, SLT_URL.USAGE_PAGE);
        htmlHandler.receivedUsageHtml("<p>Used: 12 GB</p>");
        task.logout();
        portal.shutdown();
    }
}
