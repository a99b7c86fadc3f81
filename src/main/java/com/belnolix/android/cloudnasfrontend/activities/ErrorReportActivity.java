/*
 * Lets the user fill in a bug or feature report and then either preview it or send it.
 * generateReport copies the form's radio buttons, category and details into the injected
 * ReportData. seeErrorReport passes that report to ErrorReportPreviewActivity, while
 * generateErrorReport sends it asynchronously and closes the screen. The result is RESULT_CANCELED
 * when the screen pauses other than through the preview, and a cancelled preview is passed on the
 * same way.
 */
package com.belnolix.android.cloudnasfrontend.activities;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.inject.Inject;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityErrorReportBinding;
import com.belnolix.android.crashreport.CrashReportSender;
import com.belnolix.android.crashreport.ReportData;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public class ErrorReportActivity extends RoboSherlockActivity {

    ActivityErrorReportBinding binding;
    @Inject
    private ReportData currentReport;
    @Inject
    private CrashReportSender errorReportSender;
    private boolean isNavigatin;

    private void generateReport() {
        // A checked bug radio makes a BUG report with logs; anything else, including a missing
        // radio, makes a FEATURE report without logs.
        if (binding.errorReportRadioBug != null && binding.errorReportRadioBug.isChecked()) {
            currentReport.setReportType("BUG");
            currentReport.enableLogs();
        } else {
            currentReport.setReportType("FEATURE");
            currentReport.disableLogs();
        }

        // A checked comp radio adds system info with empty report text; otherwise the text reads
        // "Anonymous configuration" and system info is left out.
        if (binding.errorReportRadioComp != null && binding.errorReportRadioComp.isChecked()) {
            currentReport.setReport("");
            currentReport.enableSystemInfo();
        } else {
            currentReport.setReport("Anonymous configuration");
            currentReport.disableSystemInfo();
        }

        if (binding.errorReportCategory != null && binding.errorReportCategory.getSelectedItem() != null) {
            currentReport.setReference(binding.errorReportCategory.getSelectedItem().toString());
        }

        if (binding.errorReportDetails != null && binding.errorReportDetails.getText() != null) {
            currentReport.setComments(binding.errorReportDetails.getText().toString());
        }
    }

    public void cancelErrorReport(View view) {
        finish();
    }

    public void generateErrorReport(View view) {
        // finish only schedules closing, so the report is still built and sent below.
        finish();
        generateReport();
        errorReportSender.sendAsync(currentReport);
        Toast.makeText(this, R.string.error_report_done, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes a cancelled preview back to this activity's caller with the original intent.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED, getIntent());
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_error_report);
        setTitle(R.string.error_report_title);
        findViewById(R.id.reportView).setFocusableInTouchMode(true);
        findViewById(R.id.reportView).requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isNavigatin) {
            // isNavigatin, set by seeErrorReport, keeps the pause caused by opening the preview
            // from cancelling.
            setResult(RESULT_CANCELED, getIntent());
        }
    }

    public void seeErrorReport(View view) {
        generateReport();
        isNavigatin = true;
        Intent intent = new Intent(this, ErrorReportPreviewActivity.class);
        // Intent extras need a Parcelable, hence the cast; the preview reads the report back under
        // the same key.
        intent.putExtra("report", (Parcelable) currentReport);
        startActivityForResult(intent, 0);
    }
}
