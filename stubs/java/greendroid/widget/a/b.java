// Stand-in for the item factory of the app's own fork of GreenDroid, obfuscated b (no registry serves it), written from the app's calls.
package greendroid.widget.a;

import com.belnolix.android.cloudnasfrontend.activities.filexplorer.ScrollState;

/**
 * Stand-in for the item factory of the app's own fork of GreenDroid (obfuscated
 * {@code greendroid.widget.a.b}, served by no registry), written from its callers: makes the file
 * rows ({@link a}). The scroll state is taken for the callers' signature; the thumbnails of rows
 * shown while the list scrolls are fetched at once, and fetched again when the list stops.
 */
public final class b {

    private b() {
    }

    /** A row whose icon is replaced by the thumbnail at {@code thumbUrl}, fetched as {@code email}. */
    public static a a(String name, String info, ScrollState scrollState, int icon, String thumbUrl, String email,
            String password, int color, int colorSelected, Boolean checkable) {
        return new a(name, info, icon, thumbUrl, email, password, color, colorSelected, checkable);
    }

    /** A row with an icon. */
    public static a a(String name, String info, ScrollState scrollState, int icon, int color, int colorSelected,
            Boolean checkable) {
        return new a(name, info, icon, null, null, null, color, colorSelected, checkable);
    }
}
