/*
 * Shows the web page named by the intent's "promotion_page_url" extra in a full-screen WebView,
 * and when the activity finishes for good, reports to ToastPromotionManager that the promotion is
 * no longer visible.
 */
package com.pridalio.android.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridalio.android.analytics.toastpromotion.ToastPromotionManager;

/**
 * Shows the icon promotion's page (extra promotion_page_url) in a WebView.
 */
public class PromotionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a plain WebViewClient set, link navigation stays inside this WebView rather than
        // going to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("promotion_page_url"));
    }

    @Override
    protected void onDestroy() {
        // isFinishing() is false when the activity is destroyed only to be recreated, such as on
        // rotation, so the visibility callback fires only when the page really closes.
        if (isFinishing()) {
            ToastPromotionManager.getInstance().visibilityChangeCallback(false);
        }
        super.onDestroy();
    }
}
