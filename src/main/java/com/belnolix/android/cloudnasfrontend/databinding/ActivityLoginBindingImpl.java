/*
 * Binds a login layout whose ScrollView root holds one include of the common login layout. The
 * included child binding fills both of the superclass's binding slots. Change tracking is a long
 * bit mask guarded by this object's monitor. Bits 0x1 and 0x2 record changes reported for the two
 * observed fields, and 0x4 asks for a full rebind. invalidateAll and the change callbacks set
 * bits, hasPendingBindings reads them together with the child's state, and executeBindings clears
 * them and then runs the child's pending bindings.
 */
package com.belnolix.android.cloudnasfrontend.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;

import com.belnolix.android.cloudnasfrontend.R;

public class ActivityLoginBindingImpl extends ActivityLoginBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // There are two slots: index 0 is the root ScrollView, and the include under it lands at
        // index 1, so mapBindings returns {ScrollView, ActivityLoginCommonBinding}.
        sIncludes = new ViewDataBinding.IncludedLayouts(2);
        sIncludes.setIncludes(0, new String[] {"activity_login_common"}, new int[] {1}, new int[] {R.layout.activity_login_common});
        sViewsWithIds = null;
    }

    private final ScrollView scrollView;

    public ActivityLoginBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ActivityLoginBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed fields, matching local ids 0 and 1 in onFieldChange. The one include of this
        // layout fills both fields: LoginActivity reads loginCommon, this class works through
        // commonLogin.
        super(bindingComponent, root, 2
            , (ActivityLoginCommonBinding) bindings[1]
            , (ActivityLoginCommonBinding) bindings[1]
            );
        this.scrollView = (ScrollView) bindings[0];
        setRootTag(root);
        // This runs after super() and the field initializers, so the all-ones initial mask is
        // replaced by 0x4 here.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        // Invalidation cascades into the included binding so that its views are rebound along with
        // this one.
        commonLogin.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A rebind still owed by the include counts as pending here too.
        if (commonLogin.hasPendingBindings()) {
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
        // Only fieldId 0 is handled; any other id leaves the mask unchanged and returns false, so
        // no rebind is requested.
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
            // The mask is copied and reset inside the lock, so a change reported while binding
            // runs sets bits again instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(commonLogin);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
