/*
 * Shows a community web page in a WebView with a progress bar, reusing the help screen's layout.
 * onCreate sets up the WebView, then builds the start URL from the device language, and links the
 * user follows open in the same WebView.
 */
package com.belnolix.android.cloudnasfrontend.activities;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityHelpBinding;

import java.util.Locale;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public class CommunityActivity extends RoboSherlockActivity {

    ActivityHelpBinding binding;

    private void setupWebView() {
        binding.webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar once loading reaches 100 percent and shows it again for any lower
                // value, so it reappears on each new page.
                if (binding.progressBar != null) {
                    binding.progressBar.setProgress(newProgress);
                    if (newProgress == 100) {
                        binding.progressBar.setVisibility(View.GONE);
                    } else {
                        binding.progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        binding.webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadUrl(url);
                // Returning false lets this WebView handle the link itself rather than passing it
                // to another app.
                return false;
            }
        });
        binding.webview.getSettings().setJavaScriptEnabled(true);
    }

    protected void loadUrl(String url) {
        // Null URLs are ignored.
        if (url != null) {
            binding.webview.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK to the calling activity before closing.
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupWebView and loadUrl both go through binding, so it must be set before they run.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_help);
        setTitle(R.string.comm);

        setupWebView();
        String lang = Locale.getDefault().getLanguage();
        // Keeps the first two letters of the language's ISO code, the first lowercased. For
        // example, English gives "en".
        lang = lang.substring(0, 1).toLowerCase() + lang.substring(1, 2);
        loadUrl("https://www.solvelia.com/" + lang + "/");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
