/*
 * Callbacks through which the login flow reports progress, errors (as resource ids or text), the
 * captcha image and usage-page HTML.
 */
package space.mitavik.osumlogin;

import android.graphics.Bitmap;

public interface OnLoginListener {
    void onChangeState(int stringId);

    void onLoginError(int stringId);

    void onLoginError(String message);

    void onLoadCaptcha(Bitmap captcha);

    void onReceiveHtml(String html);
}
