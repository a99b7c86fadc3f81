// Stand-in for the item factory of the app's own fork of GreenDroid (no registry serves it), written from the app's calls.
package greendroid.widget.item;

import com.belnolix.android.cloudnasfrontend.activities.filexplorer.ScrollState;

/**
 * Stand-in for the item factory of the app's own fork of GreenDroid (served by no
 * registry), written from its callers: makes the file rows ({@link CheckableThumbnailItem}). The scroll state is taken for the callers' signature; the thumbnails of rows
 * shown while the list scrolls are fetched at once, and fetched again when the list stops.
 */
public final class ItemFactory {

    private ItemFactory() {
    }

    /** A row whose icon is replaced by the thumbnail at {@code thumbUrl}, fetched as {@code email}. */
    public static CheckableThumbnailItem createThumbnailItem(String name, String info, ScrollState scrollState, int icon, String thumbUrl, String email,
            String password, int color, int colorSelected, Boolean checkable) {
        return new CheckableThumbnailItem(name, info, icon, thumbUrl, email, password, color, colorSelected, checkable);
    }

    /** A row with an icon. */
    public static CheckableThumbnailItem createThumbnailItem(String name, String info, ScrollState scrollState, int icon, int color, int colorSelected,
            Boolean checkable) {
        return new CheckableThumbnailItem(name, info, icon, null, null, null, color, colorSelected, checkable);
    }
}
