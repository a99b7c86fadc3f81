package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.CloudTestBase;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The file explorer: without a session it sends the user to the start screen. Runs under the app's
 * own Application, which the screens use.
 */
@Config(application = CloudNasFrontEndApplication.class)
public class FileExplorerActivityTest extends CloudTestBase {

    @Test
    public void withoutSessionGoesBackToStart() {
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class).setup().get();

        assertEquals(StartActivity.class.getName(),
                shadowOf(explorer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(explorer.isFinishing());
    }
}
