package com.norlelin.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlelin.norlelin.R;

/**
 * Shows the page at the "URL" extra (the patient's medical profile / reports page) in a WebView.
 * Without a URL the screen closes.
 */
public class ReportsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        String url = getIntent() != null ? getIntent().getStringExtra("URL") : null;
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }

        WebView webView = (WebView) findViewById(R.id.reports_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // links stay inside this WebView
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
