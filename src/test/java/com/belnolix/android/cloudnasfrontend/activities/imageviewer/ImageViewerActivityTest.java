/*
 * Drives the image viewer from the file explorer against the test server. Helpers find and tap a
 * named row, wait until a pager page has applied its preview, read the window's full-screen flag,
 * and point the download preference at a folder in app storage. The first test pages between two
 * images in a folder that also holds a text file, then checks the cached preview, the full-screen
 * toggle and the download. The second checks which image is downloaded when the viewer opens on
 * the last of four. The third checks power-of-two sub-sampling of a large image.
 */
package com.belnolix.android.cloudnasfrontend.activities.imageviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.activities.mediaexplorer.MediaExplorerActivityTest;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import greendroid.widget.itemview.CheckableThumbnailItemView;

/**
 * A tapped image opens the viewer on the folder's images: previews are fetched into the cache,
 * a tap toggles full screen, the download menu copies the image to the download location and
 * opens it.
 */
public class ImageViewerActivityTest extends AppTestBase {

    /**
     * Builds each adapter row afresh instead of reading the visible children, so rows off screen
     * are found too. Rows that are not thumbnail item views are skipped, and a name that is never
     * found fails the test with an AssertionError.
     */
    static void clickRow(FileExplorerActivity explorer, String name) {
        ListView list = explorer.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof CheckableThumbnailItemView
                    && name.equals(((CheckableThumbnailItemView) row).getTitleView().getText().toString())) {
                // The shadow's click goes to the list's item click listener with the row's adapter
                // position.
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Pages are tagged "a" plus their position. The helper waits until that page exists in the
     * pager and its progress bar is GONE, then returns its image view.
     */
    private static ImageView shownImage(ViewPager pager, int position) {
        // the page hides its progress bar once its preview is applied
        waitFor(() -> pager.findViewWithTag("a" + position) != null && pager.findViewWithTag("a" + position)
                .findViewById(R.id.imageviewer_item_progress).getVisibility() == View.GONE);
        return (ImageView) pager.findViewWithTag("a" + position).findViewById(R.id.imageviewer_item_image);
    }

    private static boolean fullScreen(ImageViewerActivity viewer) {
        // Masks one bit of the window's layout flags; the result is true while the viewer is full
        // screen.
        return (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** The folder that the download menu copies images to. */
    private File downloadLocation() {
        // The folder sits under the app's files directory and is stored as the string preference
        // parametersDownloadLocation. commit writes it before returning, so the preference is in
        // place before the viewer starts.
        File location = new File(app.getFilesDir(), "Downloads");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("parametersDownloadLocation", location.getPath()).commit();
        return location;
    }

    @Test
    public void pagesThroughTheFolderImagesTogglesFullScreenAndDownloadsOne() throws Exception {
        File location = downloadLocation();
        byte[] red = MediaExplorerActivityTest.png(Color.RED);
        server.putObject(EMAIL, "default", "a.png", "image/png", red);
        server.putObject(EMAIL, "default", "b.png", "image/png", MediaExplorerActivityTest.png(Color.BLUE));
        // The text file is in the same folder but is not counted by the pager, which holds two
        // pages for the two images.
        server.putObject(EMAIL, "default", "notes.txt", "text/plain", "x".getBytes("UTF-8"));
        FileExplorerActivity explorer = loginFromStart();

        clickRow(explorer, "b.png");
        ImageViewerActivity viewer = next(explorer, ImageViewerActivity.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.imagepager);
        assertEquals(2, pager.getAdapter().getCount());
        // b.png is the second image of the folder, so the pager opens on position 1 and the
        // subtitle reads "2 of 2".
        assertEquals(1, pager.getCurrentItem());
        TextView subtitle = (TextView) viewer.getSupportActionBar().getCustomView().findViewById(R.id.subtitle);
        assertEquals("2 of 2", subtitle.getText().toString());
        // the preview is downloaded into the cache under the md5 of its path, its device-sized copy beside it
        ImageView image = shownImage(pager, 1);
        String path = injector.getInstance(DaoConnection.class).getDefaultUri() + "/b.png";
        assertTrue(new File(app.getCacheDir(), "resized_" + StringUtils.md5(path)).isFile());
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The viewer opens in full screen with its action bar hidden; each tap on the image flips
        // both states.
        assertTrue(fullScreen(viewer));
        assertFalse(viewer.getSupportActionBar().isShowing());
        image.performClick();
        assertFalse(fullScreen(viewer));
        assertTrue(viewer.getSupportActionBar().isShowing());
        image.performClick();
        assertTrue(fullScreen(viewer));

        // Moving to page 0 and waiting for its preview makes the download act on a.png, whose
        // bytes are the red image.
        pager.setCurrentItem(0);
        shownImage(pager, 0);
        assertEquals("1 of 2", subtitle.getText().toString());
        shadowOf(viewer).clickMenuItem(R.id.download);
        // The download finishes off the main thread, so the test waits for a queued activity
        // start. It then checks the copied bytes and the VIEW intent, which carries the copy's
        // file Uri and image/png.
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        File copy = new File(location, "a.png");
        assertArrayEquals(red, Files.readAllBytes(copy.toPath()));
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(copy), open.getData());
        assertEquals("image/png", open.getType());
    }

    @Test
    public void downloadsTheImageShownWhenOpenedAtTheEndOfALargerFolder() throws Exception {
        File location = downloadLocation();
        byte[] red = MediaExplorerActivityTest.png(Color.RED);
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            server.putObject(EMAIL, "default", name, "image/png", MediaExplorerActivityTest.png(Color.BLUE));
        }
        server.putObject(EMAIL, "default", "d.png", "image/png", red);
        FileExplorerActivity explorer = loginFromStart();

        // d.png is the fourth image, so the viewer opens at position 3. The copy must hold d.png's
        // red bytes, not those of a blue image at another position.
        clickRow(explorer, "d.png");
        ImageViewerActivity viewer = next(explorer, ImageViewerActivity.class);
        shownImage((ViewPager) viewer.findViewById(R.id.imagepager), 3);
        shadowOf(viewer).clickMenuItem(R.id.download);
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        assertArrayEquals(red, Files.readAllBytes(new File(location, "d.png").toPath()));
    }

    @Test
    public void aLargeImageIsPreviewedSubSampledByTheLargestPowerOfTwoKeepingItScreenSized() throws Exception {
        android.graphics.Bitmap big = android.graphics.Bitmap.createBitmap(2000, 1500, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        big.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        server.putObject(EMAIL, "default", "big.png", "image/png", png.toByteArray());
        FileExplorerActivity explorer = loginFromStart();
        clickRow(explorer, "big.png");
        ImageViewerActivity viewer = next(explorer, ImageViewerActivity.class);

        // the screen is 320 x 470: halving 2000 x 1500 once keeps it larger, twice would not
        android.graphics.Bitmap shown = ((BitmapDrawable) shownImage((ViewPager) viewer.findViewById(R.id.imagepager), 0)
                .getDrawable()).getBitmap();
        // Pinning the screen width fixes the figures the sample size depends on. A factor of 4
        // would give 500 x 375, whose height falls below 470, so the factor stays 2 and gives 1000
        // x 750.
        assertEquals(320, app.getResources().getDisplayMetrics().widthPixels);
        assertEquals(1000, shown.getWidth());
        assertEquals(750, shown.getHeight());
    }
}
