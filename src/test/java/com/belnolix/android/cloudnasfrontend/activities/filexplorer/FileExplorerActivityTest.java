package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.CloudTestBase;
import com.belnolix.android.cloudnasfrontend.activities.login.StartActivity;
import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import greendroid.widget.itemview.CheckableThumbnailItemView;

/**
 * The file explorer: without a session it sends the user to the start screen; with one it lists
 * the remote root. Runs under the app's own Application, which the screens use.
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

    @Test
    public void withSessionListsTheRemoteRoot() throws Exception {
        server.putObject(EMAIL, "default", "notes.txt", "text/plain", "hello".getBytes("UTF-8"));
        signIn(PASSWORD);
        // Robolectric binds a service only to a binder it is given.
        SolveliaOperationService service = Robolectric.buildService(SolveliaOperationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SolveliaOperationService.class),
                service.onBind(new Intent()));

        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class).setup().get();
        ListView list = explorer.getListView();
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, list.getAdapter().getCount());
        CheckableThumbnailItemView row = (CheckableThumbnailItemView) list.getAdapter().getView(0, null, list);
        assertEquals("notes.txt", row.getTitleView().getText().toString());
    }
}
