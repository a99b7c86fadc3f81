/*
 * Shows the licence text, without a title bar, after a background task loads it behind a progress
 * dialog. The task's state lives in an ActivityTask that is handed across configuration changes
 * through onRetainNonConfigurationInstance and getLastNonConfigurationInstance. A rotation
 * therefore neither restarts a finished load nor loses its text. onResume reads the taskCancelled
 * and taskCompleted flags to choose between starting the load, re-showing the dialog, or doing
 * nothing.
 */
package com.belnolix.android.cloudnasfrontend.activities;

import android.app.ProgressDialog;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityEndUserLicenceAgreementBinding;

import roboguice.activity.RoboActivity;

public class EndUserLicenceAgreementActivity extends RoboActivity {

    private static final String ACCOUNT_TYPE = "accountType";
    ActivityEndUserLicenceAgreementBinding binding;
    private DownloadEULA downloadTask;
    private String eulaString;
    private ActivityTask task;

    private void restoreFromObject() {
        // Null on a first start; after a configuration change, it is the previous instance's
        // ActivityTask, whose saved text is shown at once, so binding must already be set.
        task = (ActivityTask) getLastNonConfigurationInstance();
        if (task == null) {
            task = new ActivityTask();
        } else {
            downloadTask = task.downloadTask;
            eulaString = task.eulaString;
            binding.txtContent.setText(eulaString);
        }
    }

    public void dismiss(View view) {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_end_user_licence_agreement);

        restoreFromObject();
    }

    @Override
    protected void onResume() {
        // Neither flag set means the text was never loaded, so the download starts here.
        if (!task.taskCancelled && !task.taskCompleted) {
            task.eulaView = binding.txtContent;
            downloadTask = new DownloadEULA();
            downloadTask.execute();
        }
        // A load interrupted by a configuration change re-shows its dialog and points the task at
        // this instance's text view, so the result lands here.
        if (task.taskCancelled && !task.taskCompleted) {
            task.progressDialog.show();
            task.eulaView = binding.txtContent;
        }
        super.onResume();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (task.progressDialog != null) {
            if (task.progressDialog.isShowing()) {
                // Marks the load as interrupted and closes its dialog before this instance goes
                // away; the next onResume re-shows it.
                task.taskCancelled = true;
                task.progressDialog.cancel();
            }
        }
        task.downloadTask = downloadTask;
        return task;
    }

    /**
     * Shared state retained across instances; DownloadEULA reads and writes it through the
     * activity's task field.
     */
    private class ActivityTask {
        protected DownloadEULA downloadTask;
        protected ProgressDialog progressDialog;
        protected boolean taskCancelled = false;
        protected boolean taskCompleted = false;

        protected TextView eulaView;
        protected String eulaString;
    }

    private class DownloadEULA extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            task.progressDialog.dismiss();
            task.taskCancelled = false;
            task.taskCompleted = true;
            if (result != null) {
                task.eulaString = result;
            } else {
                // A null result falls back to the bundled eula_emergency string.
                task.eulaString = getResources().getString(R.string.eula_emergency);
            }
            task.eulaView.setText(task.eulaString);
        }

        @Override
        protected void onPreExecute() {
            String downloadEULA = getResources().getString(R.string.eula_title);
            task.progressDialog = new ProgressDialog(EndUserLicenceAgreementActivity.this);
            task.progressDialog.setMessage(downloadEULA);
            task.progressDialog.show();
        }
    }
}
