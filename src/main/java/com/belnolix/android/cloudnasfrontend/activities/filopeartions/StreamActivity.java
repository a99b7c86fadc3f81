package com.belnolix.android.cloudnasfrontend.activities.filopeartions;

import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;

import com.google.inject.Inject;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityHelpBinding;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;

import roboguice.activity.RoboActivity;

public class StreamActivity extends RoboActivity {

    @Inject
    private DaoConnection webDavConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelpBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_help);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras holding a "filePath" string.
        String filePath = extras.getString("filePath");

        // add the credentials to the stream URL when it points to the WebDAV host
        Uri target = Uri.parse(filePath);
        Uri base = Uri.parse(String.valueOf(webDavConnection.getDefaultUri()));
        if ("https".equalsIgnoreCase(target.getScheme())
                && target.getHost() != null
                && target.getHost().equalsIgnoreCase(base.getHost())) {
            filePath = filePath.replace("https://", "https://" +
                    Uri.encode(webDavConnection.getEmail()) + ":" + Uri.encode(webDavConnection.getPassword()) + "@");
        }

        binding.webview.loadUrl(filePath);
    }
}
