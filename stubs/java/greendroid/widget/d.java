// Stand-in for GreenDroid's QuickActionBar, obfuscated d (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget;

import android.content.Context;

/**
 * Stand-in for GreenDroid's quick-action bar ("QuickActionBar", obfuscated
 * {@code greendroid.widget.d}; the app's own fork of GreenDroid, served by no registry), written
 * from its callers: a quick-action popup ({@link f}) with its actions on one line.
 */
public class d extends f {

    public d(Context context) {
        super(context);
    }

    @Override
    protected int columns() {
        return Integer.MAX_VALUE;
    }
}
