/*
 * Overrides only postUrl and stores the last URL and body sent; loadUrl stays with ShadowWebView,
 * so getLastLoadedUrl still works and postedUrl stays null after a plain load.
 */
package kr.co.cyravex.msdk;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric host for WebView that also records what postUrl sends, which Robolectric's own WebView drops. */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    String postedUrl;
    byte[] postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }
}
