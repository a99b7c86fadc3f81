/*
 * Checks that a file row's quick-action menu leads to the stream screen. A stored video is listed
 * after login and its row menu opens a popup. Clicking the chosen entry must start StreamActivity,
 * whose web view loads the connection's default address joined with the file name.
 */
package com.belnolix.android.cloudnasfrontend.activities.filopeartions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;

import org.junit.Test;

import greendroid.widget.itemview.CheckableThumbnailItemView;

/** The file quick action "Open" shows the file's address in the stream screen's web view. */
public class StreamActivityTest extends AppTestBase {

    @Test
    public void theOpenQuickActionShowsTheFileAddressInAWebView() throws Exception {
        // Sixty-four zero bytes are enough because the test only compares the loaded address,
        // never the content.
        server.putObject(EMAIL, "default", "clip.mp4", "video/mp4", new byte[64]);
        FileExplorerActivity explorer = loginFromStart();

        ListView list = explorer.getListView();
        ((CheckableThumbnailItemView) list.getChildAt(0)).getMenuView().performClick();
        // Robolectric records the latest popup window the application showed, which is the one the
        // menu click above opened.
        PopupWindow popup = shadowOf(explorer.getApplication()).getLatestPopupWindow();
        ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(4).performClick();
        // Draining the main looper runs the posted click handling, so the started activity is
        // queued before next reads it.
        shadowOf(Looper.getMainLooper()).idle();

        StreamActivity stream = next(explorer, StreamActivity.class);
        String address = injector.getInstance(DaoConnection.class).getDefaultUri() + "/clip.mp4";
        assertEquals(address, shadowOf((WebView) stream.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
