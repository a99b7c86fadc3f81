// Stand-in for ActionBar-PullToRefresh's attacher factory, obfuscated b, 0.6-0.8 API (no registry serves it), written from the app's calls.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

/**
 * Stand-in for ActionBar-PullToRefresh's attacher factory (obfuscated {@code b}; the 0.6-0.8 API,
 * which no registry serves), written from its callers: gives the {@link PullToRefreshAttacher} of
 * an activity.
 */
public final class b {

    private b() {
    }

    public static PullToRefreshAttacher a(Activity activity) {
        return new PullToRefreshAttacher(activity);
    }
}
