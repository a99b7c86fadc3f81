/*
 * Opens the FAQ page for the device language in a WebView with a progress bar. onCreate picks a
 * supported language code and loads that page. Links the user follows also open in the WebView,
 * and leaving the screen closes it.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public class HelpActivity extends RoboSherlockActivity {

    ActivityHelpBinding binding;

    private void setupWebView() {
        binding.webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 percent and shows for any lower value.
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
                // Returning false lets this WebView open the link rather than another app.
                return false;
            }
        });
        binding.webview.getSettings().setJavaScriptEnabled(true);
    }

    protected void loadUrl(String url) {
        if (url != null) {
            binding.webview.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK to the caller before closing.
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_help);
        setTitle(R.string.help);

        setupWebView();
        String lang = Locale.getDefault().getLanguage();
        // Two-letter ISO language code of the device locale. For example, German
        // gives "de".
        String base_lang = lang.substring(0, 1).toLowerCase() + lang.substring(1, 2);
        // Languages with a FAQ page; any other code falls back to English, for example "ja"
        // becomes "en".
        String[] HELP_URL_LANGUAGES = {"cs", "da", "de", "es", "en", "fi", "fr", "it", "lt", "nl", "no", "nb", "pl", "pt", "sv",};
        if (!new ArrayList<String>(Arrays.asList(HELP_URL_LANGUAGES)).contains(base_lang)) {
            base_lang = "en";
        }
        // Runs after the list check, so "no" passes it and is then loaded under "nb", which is
        // also in the list.
        if (base_lang.equals("no")) {
            base_lang = "nb";
        }
        loadUrl("https://www.solvelia.com/" + base_lang + "/faq");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means returning later starts a fresh help screen rather than resuming
        // this one.
        finish();
    }
}
