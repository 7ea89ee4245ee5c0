/*
 * Shows a report page in a WebView, using the medical profile URL kept in shared preferences, or a
 * no-data message when that URL is null or empty. initViews chooses which of the two views is
 * visible, then loadWebView reads the URL again, configures the WebView and loads it.
 */
package com.norlelin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.utils.SharedPreferenceUtils;

public class ReportFragment extends BaseNewFragment {

    private WebView webView;
    private TextView txtNoDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reports, container, false);
        initViews(rootView);
        loadWebView();
        return rootView;
    }

    private void initViews(View rootView) {
        webView = (WebView) rootView.findViewById(R.id.report_webview);
        txtNoDate = (TextView)rootView.findViewById(R.id.txt_no_data);
        SharedPreferenceUtils sharedPreferenceUtils = new SharedPreferenceUtils();
        String medicalprofileUrl=sharedPreferenceUtils.getMedicalProfileURL(getContext());
        // Exactly one of the two views is visible: the WebView for a non-empty URL, the no-data
        // text otherwise.
        if (medicalprofileUrl != null && medicalprofileUrl.length() > 0) {
            webView.setVisibility(View.VISIBLE);
            txtNoDate.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.GONE);
            txtNoDate.setVisibility(View.VISIBLE);
        }
    }


    private void loadWebView() {
        SharedPreferenceUtils sharedPreferenceUtils = new SharedPreferenceUtils();
        String url=sharedPreferenceUtils.getMedicalProfileURL(getContext());
        // The hospital_id parameter is added as the URL's query string.
        url=url+"?hospital_id=20";
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Wide viewport with overview mode fits the page to the screen width; zoom stays available
        // by gesture while the on-screen zoom buttons are hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

}
