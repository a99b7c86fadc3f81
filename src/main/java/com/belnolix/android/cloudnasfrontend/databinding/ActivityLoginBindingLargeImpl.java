/*
 * Binds a login layout in which the common login layout sits inside a LinearLayout under the
 * ScrollView root, not directly under the root. Construction maps three views, passes null and the
 * included child binding to the superclass, and invalidates everything. Dirty tracking uses a
 * monitor-guarded mask: 0x1 and 0x2 for the two observed fields and 0x4 for a full rebind.
 * invalidateAll, hasPendingBindings and executeBindings all reach the child through the
 * loginCommon field.
 */
package com.belnolix.android.cloudnasfrontend.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.belnolix.android.cloudnasfrontend.R;

public class ActivityLoginBindingLargeImpl extends ActivityLoginBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(3);
        // The include lives inside the view at index 1 (contentLayout) and is stored at index 2,
        // giving bindings {ScrollView, LinearLayout, ActivityLoginCommonBinding}.
        sIncludes.setIncludes(1, new String[] {"activity_login_common"}, new int[] {2}, new int[] {R.layout.activity_login_common});
        sViewsWithIds = null;
    }

    private final ScrollView scrollView;
    private final LinearLayout contentLayout;

    public ActivityLoginBindingLargeImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityLoginBindingLargeImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , null
            , (ActivityLoginCommonBinding) bindings[2]
            );
        this.scrollView = (ScrollView) bindings[0];
        this.contentLayout = (LinearLayout) bindings[1];
        // This clears the view's tag once mapBindings has placed the view at index 1.
        this.contentLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The constructor's call lands here after field initialization, replacing the
                // all-ones initial mask with the full-rebind bit.
                mDirtyFlags = 0x4L;
        }
        loginCommon.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The result stays true while either this mask or the included binding has work
        // outstanding.
        if (loginCommon.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeLoginCommon((ActivityLoginCommonBinding) object, fieldId);
            case 1 :
                return onChangeCommonLogin((ActivityLoginCommonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLoginCommon(ActivityLoginCommonBinding LoginCommon, int fieldId) {
        // Only fieldId 0 sets a bit; other ids return false and request no rebind.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeCommonLogin(ActivityLoginCommonBinding CommonLogin, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and reset happen under one lock, so a change reported mid-bind marks the
            // mask dirty again.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(loginCommon);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
