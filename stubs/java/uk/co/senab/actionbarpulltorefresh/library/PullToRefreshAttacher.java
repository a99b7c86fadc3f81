// Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher, 0.6-0.8 API (no registry serves it), written from the app's calls.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for ActionBar-PullToRefresh's attacher (com.github.chrisbanes.actionbarpulltorefresh,
 * the 0.6-0.8 API, which no registry serves), written from its callers; made by {@link #get(Activity)}.
 * A downward pull on a refreshable view whose content is at its top starts a refresh: the
 * listener is told once and a progress bar shows at the top of the activity until
 * {@link #setRefreshComplete()} reports the refresh complete.
 */
public class PullToRefreshAttacher {

    /** Told when a pull starts a refresh. */
    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private final Activity activity;
    private final int threshold;
    private ProgressBar progress;
    private boolean refreshing;

    /** The attacher of {@code activity}. */
    public static PullToRefreshAttacher get(Activity activity) {
        return new PullToRefreshAttacher(activity);
    }

    PullToRefreshAttacher(Activity activity) {
        this.activity = activity;
        // A pull of a quarter of the screen height starts a refresh.
        this.threshold = activity.getResources().getDisplayMetrics().heightPixels / 4;
    }

    /** Makes {@code view} refreshable by a pull, telling {@code listener}. */
    public void addRefreshableView(final View view, final OnRefreshListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startY = atTop(v) ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (startY < 0 && atTop(v)) {
                        startY = event.getY();
                    }
                    if (startY >= 0 && !refreshing && event.getY() - startY >= threshold) {
                        startY = -1;
                        setRefreshing(true);
                        listener.onRefreshStarted(view);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    startY = -1;
                    break;
                default:
                    break;
                }
                // The view keeps handling the touch (scrolling, clicks).
                return false;
            }
        });
    }

    /** Reports the refresh complete. */
    public void setRefreshComplete() {
        setRefreshing(false);
    }

    private static boolean atTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return view.getScrollY() <= 0;
    }

    private void setRefreshing(boolean value) {
        refreshing = value;
        if (progress == null) {
            if (!value) {
                return;
            }
            progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
    }
}
