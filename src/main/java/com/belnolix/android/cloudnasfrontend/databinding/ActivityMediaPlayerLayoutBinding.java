/*
 * Binds the media player screen to a RelativeLayout root and nineteen id-bearing children, each
 * exposed as a public final field. The children are layout containers, five TextViews for song
 * details and durations, a SeekBar, five ImageButton controls, a thumbnail container and a
 * DragNDropListView. The constructor fills the fields from the array mapBindings returns, using
 * the static id-to-slot table, then tags the root and flags a full rebind. There are no variables,
 * observables or expressions, so invalidateAll sets the flag mask and executeBindings clears it.
 * Static inflate and bind factories create instances through DataBindingUtil, or by inflating
 * directly and checking the root tag.
 */
package com.belnolix.android.cloudnasfrontend.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.dragndrop.DragNDropListView;

public class ActivityMediaPlayerLayoutBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Ids map to slots 1 through 19, with slot 0 reserved for the root. For example,
        // R.id.btnPlay maps to 15, so btnPlay = (ImageButton) bindings[15].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.player_header_bg, 1);
        sViewsWithIds.put(R.id.player_header_title, 2);
        sViewsWithIds.put(R.id.songTitleTop, 3);
        sViewsWithIds.put(R.id.songAlbumTop, 4);
        sViewsWithIds.put(R.id.songArtistTop, 5);
        sViewsWithIds.put(R.id.player_seeker_bg, 6);
        sViewsWithIds.put(R.id.timerDisplay, 7);
        sViewsWithIds.put(R.id.songCurrentDurationLabel, 8);
        sViewsWithIds.put(R.id.songTotalDurationLabel, 9);
        sViewsWithIds.put(R.id.player_seeker, 10);
        sViewsWithIds.put(R.id.songProgressBar, 11);
        sViewsWithIds.put(R.id.player_footer_bg, 12);
        sViewsWithIds.put(R.id.btnShuffle, 13);
        sViewsWithIds.put(R.id.btnPrevious, 14);
        sViewsWithIds.put(R.id.btnPlay, 15);
        sViewsWithIds.put(R.id.btnNext, 16);
        sViewsWithIds.put(R.id.btnRepeat, 17);
        sViewsWithIds.put(R.id.songThumbnail, 18);
        sViewsWithIds.put(R.id.mylist, 19);
    }

    // views
    public final ImageButton btnNext;
    public final ImageButton btnPlay;
    public final ImageButton btnPrevious;
    public final ImageButton btnRepeat;
    public final ImageButton btnShuffle;
    public final DragNDropListView mylist;
    public final LinearLayout playerFooterBg;
    public final LinearLayout playerHeaderBg;
    public final LinearLayout playerHeaderTitle;
    public final LinearLayout playerSeeker;
    public final LinearLayout playerSeekerBg;
    public final RelativeLayout screen;
    public final TextView songAlbumTop;
    public final TextView songArtistTop;
    public final TextView songCurrentDurationLabel;
    public final SeekBar songProgressBar;
    public final LinearLayout songThumbnail;
    public final TextView songTitleTop;
    public final TextView songTotalDurationLabel;
    public final LinearLayout timerDisplay;

    public ActivityMediaPlayerLayoutBinding(DataBindingComponent bindingComponent, View root) {
        // No observed fields are registered, so onFieldChange never matches a case.
        super(bindingComponent, root, 0);
        // The array has 20 slots: the root plus the 19 ids. sIncludes is null since nothing is
        // included.
        final Object[] bindings = mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds);
        this.btnNext = (ImageButton) bindings[16];
        this.btnPlay = (ImageButton) bindings[15];
        this.btnPrevious = (ImageButton) bindings[14];
        this.btnRepeat = (ImageButton) bindings[17];
        this.btnShuffle = (ImageButton) bindings[13];
        // The cast requires the view with id mylist to be a DragNDropListView; any other type
        // fails here with ClassCastException.
        this.mylist = (DragNDropListView) bindings[19];
        this.playerFooterBg = (LinearLayout) bindings[12];
        this.playerHeaderBg = (LinearLayout) bindings[1];
        this.playerHeaderTitle = (LinearLayout) bindings[2];
        this.playerSeeker = (LinearLayout) bindings[10];
        this.playerSeekerBg = (LinearLayout) bindings[6];
        // The root view passed in fills slot 0 and is exposed as screen.
        this.screen = (RelativeLayout) bindings[0];
        this.songAlbumTop = (TextView) bindings[4];
        this.songArtistTop = (TextView) bindings[5];
        this.songCurrentDurationLabel = (TextView) bindings[8];
        this.songProgressBar = (SeekBar) bindings[11];
        this.songThumbnail = (LinearLayout) bindings[18];
        this.songTitleTop = (TextView) bindings[3];
        this.songTotalDurationLabel = (TextView) bindings[9];
        this.timerDisplay = (LinearLayout) bindings[7];
        setRootTag(root);
        // This sets mDirtyFlags to 0x1 and requests a rebind, replacing the all-ones value from
        // the field initializer.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit covers everything because the layout has nothing to track per
                // field.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The result is true only while the invalidate bit is set, which lasts from
            // invalidateAll until executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
            // The layout declares no variables, so every id is rejected with false.
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, every local id falls through to false, so a change callback
        // never triggers a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and resetting under the lock makes hasPendingBindings return false once
            // binding has run.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    public static ActivityMediaPlayerLayoutBinding inflate(LayoutInflater inflater) {
        // Uses the default DataBindingComponent and inflates with no parent through the overload
        // below.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityMediaPlayerLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityMediaPlayerLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout under root and builds the binding for it.
        return (ActivityMediaPlayerLayoutBinding)DataBindingUtil.inflate(inflater, R.layout.activity_media_player_layout, root, attachToRoot, bindingComponent);
    }
    public static ActivityMediaPlayerLayoutBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // The view is inflated detached, with a null parent, and then routed through bind so the
        // root tag is checked.
        return bind(inflater.inflate(R.layout.activity_media_player_layout, null, false), bindingComponent);
    }
    public static ActivityMediaPlayerLayoutBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityMediaPlayerLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry the tag layout/activity_media_player_layout_0. A view from any other
        // layout, or one with no tag, throws with the found tag in the message.
        if (!"layout/activity_media_player_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityMediaPlayerLayoutBinding(bindingComponent, view);
    }
}
