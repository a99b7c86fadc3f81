/*
 * Has the same structure as the large login binding: a ScrollView root, an inner LinearLayout, and
 * the common login include mapped into a third slot. The superclass receives null and the child
 * binding. A monitor-guarded mask records field changes as 0x1 and 0x2 and a full rebind as 0x4.
 * invalidateAll, hasPendingBindings and executeBindings each pass through to the child via
 * loginCommon.
 */
package com.belnolix.android.cloudnasfrontend.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.belnolix.android.cloudnasfrontend.R;

public class ActivityLoginBindingXlargeImpl extends ActivityLoginBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(3);
        // setIncludes(1, …) attaches the include under the view in slot 1 and stores its binding
        // in slot 2, so bindings is {ScrollView, LinearLayout, ActivityLoginCommonBinding}.
        sIncludes.setIncludes(1, new String[] {"activity_login_common"}, new int[] {2}, new int[] {R.layout.activity_login_common});
        sViewsWithIds = null;
    }

    private final ScrollView scrollView;
    private final LinearLayout contentLayout;

    public ActivityLoginBindingXlargeImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityLoginBindingXlargeImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , null
            , (ActivityLoginCommonBinding) bindings[2]
            );
        this.scrollView = (ScrollView) bindings[0];
        this.contentLayout = (LinearLayout) bindings[1];
        // This resets the tag of the inner layout after mapBindings has located it.
        this.contentLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Because the constructor calls this after field initializers, the all-ones
                // starting mask never survives construction.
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
        // Pending work in the include makes this binding report pending as well.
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
        // Local id 0 and local id 1 each have their own handler; any other local id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeLoginCommon((ActivityLoginCommonBinding) object, fieldId);
            case 1 :
                return onChangeCommonLogin((ActivityLoginCommonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLoginCommon(ActivityLoginCommonBinding LoginCommon, int fieldId) {
        // fieldId 0 is the only id that marks the mask; anything else returns false.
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
            // The copy and clear share one lock, so a concurrent change re-marks the mask rather
            // than being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(loginCommon);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
