package com.rennovex.math;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页视图: shows the QR code page.
 */
public class UnityWebView extends Activity {
    private static final String QRCODE_URL = "https://qrcode.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open in this view instead of a browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(QRCODE_URL);
    }
}
