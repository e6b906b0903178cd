/*
 * Everything happens in onCreate: the web view is built, made the content view, then pointed at
 * the intent's URL, so a re-created activity loads the page again.
 */
package kr.co.cyravex.msdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the "url" extra in a full-screen web view; with the "post" extra it posts those bytes to it. */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // links open inside the web view
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra("url");
        byte[] post = getIntent().getByteArrayExtra("post");
        // A post array that is present but empty still goes out as a POST, with an empty body.
        if (post != null)
            webView.postUrl(url, post);
        else
            webView.loadUrl(url);
    }
}
