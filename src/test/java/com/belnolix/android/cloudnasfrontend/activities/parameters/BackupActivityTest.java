package com.belnolix.android.cloudnasfrontend.activities.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.bus.BackupErrorMessage;
import com.belnolix.android.cloudnasfrontend.bus.BackupProgressMessage;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.service.SolveliaBackupIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starting a backup names its container and queues the service's operations in order; the
 * progress and errors the service posts show on the steps.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    @Test
    public void startQueuesContainerCategoriesAndEndingThenShowsProgress() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean(ParametersBackupActivity.PARAMETERSBACKUPRESTOREPHOTOS, true)
                .putBoolean(ParametersBackupActivity.PARAMETERSBACKUPRESTORECONTACTS, true).commit();

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();

        // The application also starts the photo upload service, from its own thread.
        List<String> queued = new ArrayList<String>();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SolveliaBackupIntentService.class.getName().equals(service.getComponent().getClassName())) {
                queued.add(service.getDataString());
            }
        }
        String container = prefs.getString("SolveLia-Backup", null);
        assertEquals(Arrays.asList(container + "@6", container + "@0", container + "@5", container + "@7"), queued);

        BackupProgressMessage progress = new BackupProgressMessage(0);
        progress.setProgress(2);
        progress.setQuantity(5);
        BusProvider.getInstance().post(progress);
        BusProvider.getInstance().post(new BackupErrorMessage(5));
        ShadowLooper.idleMainLooper();

        assertTrue(subText(backup, 1).startsWith("2/5"));
        assertEquals(backup.getString(R.string.parameters_backup_error), subText(backup, 2));
    }

    private static String subText(BackupActivity backup, int row) {
        ListView list = (ListView) ((android.view.ViewGroup) backup.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.grid_item_subtext)).getText().toString();
    }
}
