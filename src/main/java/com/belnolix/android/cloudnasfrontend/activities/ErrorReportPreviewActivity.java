/*
 * Shows the report that ErrorReportActivity put under the "report" extra. The report is rendered
 * to HTML on a background thread and loaded into a WebView. Leaving by any way except back sets
 * RESULT_CANCELED, which the calling screen passes on.
 */
package com.belnolix.android.cloudnasfrontend.activities;

import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityErrorReportPreviewBinding;
import com.belnolix.android.crashreport.ReportData;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public class ErrorReportPreviewActivity extends RoboSherlockActivity {

    ActivityErrorReportPreviewBinding binding;

    private ReportData errorReport;
    private boolean isBackPressed;

    @Override
    public void onBackPressed() {
        isBackPressed = true;
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_error_report_preview);

        errorReport = (ReportData) getIntent().getParcelableExtra("report");
        new GetReportAsyncTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!isBackPressed) {
            setResult(RESULT_CANCELED, getIntent());
        }
    }

    private class GetReportAsyncTask extends
            AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Rendering runs off the UI thread, and onPostExecute receives the HTML back on it.
            return errorReport.render(getBaseContext());
        }

        @Override
        protected void onPostExecute(String result) {
            // Loads the HTML string directly, with no base URL for relative links.
            binding.errorReportPreview.loadDataWithBaseURL(null, result,
                    "text/html", "UTF-8", null);
        }

    }

}
