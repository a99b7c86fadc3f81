/*
 * Drives the grid mode of the file explorer against the inherited test server. Objects go into the
 * default container, the user logs in from the start, and the explorer's menu opens
 * MediaExplorerActivity. The helpers read the loader's items by last path segment and give the
 * grid a fixed 480x800 layout so it has child views. They also tap a cell through the adapter and
 * walk the view tree for loaded bitmaps. The first test follows one session: listing, thumbnails,
 * folder navigation, the image viewer, refresh and leaving; the second starts the screen with an
 * empty intent.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.activities.imageviewer.ImageViewerActivity;
import com.belnolix.android.cloudnasfrontend.cache.DiskLruCache;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The file explorer's "Pictures" mode: a grid of the folder's sub-folders and images with their
 * thumbnails; folders open in place, an image opens the viewer, "Files" goes back.
 */
public class MediaExplorerActivityTest extends AppTestBase {

    /** A small PNG of one colour. */
    public static byte[] png(int color) {
        // The bitmap is 40 pixels wide and 30 high, filled with the colour and encoded losslessly,
        // so the first test can check each thumbnail against the width of 40.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Takes the last path segment of each loaded element, in the loader's order, so assertions
     * check both which elements are shown and their order; a location ending in /Photos/c.png
     * gives c.png.
     */
    private static List<String> names(MediaExplorerActivity explorer) {
        List<String> names = new ArrayList<String>();
        for (MediaElement element : explorer.mMediaLoader.getItems()) {
            names.add(StringUtils.splitToLastElement(element.getMediaLocation()));
        }
        return names;
    }

    /**
     * Without a measure and layout the grid has no child views, so tap, thumbnails and the header
     * walk would find nothing; it is called again after the items change.
     */
    private static void layout(GridView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    /** Taps the cell of the grid showing the element. */
    private static void tap(GridView grid, String name) {
        // Scans adapter positions and skips items that are not MediaElement; matching on "/" plus
        // the name keeps a.png from matching, say, ba.png. getChildAt counts only attached views,
        // hence the offset by the first visible position, and the position also serves as the item
        // id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MediaElement && ((MediaElement) item).getMediaLocation().endsWith("/" + name)) {
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private static List<Bitmap> thumbnails(View view, List<Bitmap> found) {
        // Only a visible ImageView holding a BitmapDrawable with a bitmap counts, so other
        // drawables are left out; groups are searched depth first into the same list, which is
        // returned.
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null) {
            found.add(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                thumbnails(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void showsTheFolderAsAGridOfThumbnailsAndOpensFoldersAndImages() throws Exception {
        server.putObject(EMAIL, "default", "a.png", "image/png", png(Color.RED));
        server.putObject(EMAIL, "default", "notes.txt", "text/plain", "x".getBytes("UTF-8"));
        // Puts b.png more than a second after a.png so the two images have different times and
        // newest-first order is fixed; notes.txt is not an image and must not appear.
        Thread.sleep(1100);
        server.putObject(EMAIL, "default", "b.png", "image/png", png(Color.BLUE));
        // A directory object with a zero-filled body makes the Photos folder that holds c.png.
        server.putObject(EMAIL, "default", "Photos", "application/directory", new byte[128]);
        server.putObject(EMAIL, "default", "Photos/c.png", "image/png", png(Color.GREEN));
        FileExplorerActivity files = loginFromStart();

        shadowOf(files).clickMenuItem(R.id.mediaexplorer_mode);
        MediaExplorerActivity explorer = next(files, MediaExplorerActivity.class);
        GridView grid = (GridView) explorer.findViewById(R.id.gridView);
        waitFor(() -> !explorer.isLoading);
        // folders first, then the images, newest first
        assertEquals(Arrays.asList("Photos", "b.png", "a.png"), names(explorer));
        layout(grid);
        // There are two images, so at least two bitmaps are expected once thumbnails have loaded.
        waitFor(() -> thumbnails(grid, new ArrayList<Bitmap>()).size() >= 2);
        for (Bitmap thumbnail : thumbnails(grid, new ArrayList<Bitmap>())) {
            assertEquals(40, thumbnail.getWidth());
        }
        // the sticky headers: the folders, then the day of the images
        List<String> headers = new ArrayList<String>();
        // A child whose first view's tag is a View starts a section; its text1 holds the header,
        // first the folders title, then a date shaped as two digits, a word and four digits.
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object header = grid.getChildAt(i) instanceof ViewGroup ? ((ViewGroup) grid.getChildAt(i)).getChildAt(0).getTag() : null;
            if (header instanceof View) {
                headers.add(((android.widget.TextView) ((View) header).findViewById(android.R.id.text1)).getText().toString());
            }
        }
        assertEquals(2, headers.size());
        assertEquals(explorer.getString(R.string.mediaexplorer_folders), headers.get(0));
        assertTrue(headers.get(1).matches("\\d\\d \\w+ \\d{4}"));
        // each thumbnail is kept in the disk cache, under the md5 of its address
        File thumbs = DiskLruCache.getDiskCacheDir(app, MediaExplorerActivity.IMAGE_CACHE_DIR);
        // Item 1 is b.png; its cache file is named cache_ followed by the md5 of its location.
        assertTrue(new File(thumbs, "cache_" + StringUtils.md5(explorer.mMediaLoader.getItems().get(1).getMediaLocation())).isFile());

        // Opening a folder reloads the same screen with its content; back then returns to the
        // three items of the parent instead of closing, and the grid is laid out again for the new
        // data.
        tap(grid, "Photos");
        waitFor(() -> !explorer.isLoading && names(explorer).equals(Arrays.asList("c.png")));
        explorer.onBackPressed();
        waitFor(() -> !explorer.isLoading && names(explorer).size() == 3);
        layout(grid);

        // a.png comes second after b.png, so the viewer gets the two image names, without the
        // folder, and index 1.
        tap(grid, "a.png");
        Intent viewer = shadowOf(explorer).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, FilesParameterSingleton.getInstance().getFilesItemsName().size());
        assertEquals(1, FilesParameterSingleton.getInstance().getFileIndex());

        // Refresh reloads the same three items; the Files item then closes the screen.
        shadowOf(explorer).clickMenuItem(R.id.refresh_sure);
        waitFor(() -> !explorer.isLoading && names(explorer).size() == 3);
        shadowOf(explorer).clickMenuItem(R.id.fileexplorer_mode);
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void startedWithoutADestinationItShowsTheDefaultContainer() throws Exception {
        server.putObject(EMAIL, "default", "a.png", "image/png", png(Color.RED));
        loginFromStart();
        // An intent without extras, after login, falls back to the default container.
        MediaExplorerActivity explorer = org.robolectric.Robolectric.buildActivity(MediaExplorerActivity.class,
                new Intent(app, MediaExplorerActivity.class)).setup().get();
        waitFor(() -> !explorer.isLoading);
        assertEquals(Arrays.asList("a.png"), names(explorer));
    }
}
