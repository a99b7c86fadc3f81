/*
 * Binds the shared login layout. It exposes the root LinearLayout and its eleven id-bearing
 * children as public final fields: an image, an inner layout, two EditTexts, a TextView, a
 * ProgressBar and five Buttons. The constructor maps views through the static id table, tags the
 * root and marks the binding dirty. With no variables, observables or expressions, executeBindings
 * only clears the mask. Static inflate and bind factories create instances, either through
 * DataBindingUtil or by inflating the layout directly and checking the root's tag.
 */
package com.belnolix.android.cloudnasfrontend.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;

public class ActivityLoginCommonBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each id maps to its slot in the bindings array, with slot 0 left for the root; for
        // example R.id.txtLogin maps to 3, so txtLogin = (EditText) bindings[3].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imageView1, 1);
        sViewsWithIds.put(R.id.loginView2, 2);
        sViewsWithIds.put(R.id.txtLogin, 3);
        sViewsWithIds.put(R.id.txtPassword, 4);
        sViewsWithIds.put(R.id.identification_login_pending, 5);
        sViewsWithIds.put(R.id.identification_progressbar, 6);
        sViewsWithIds.put(R.id.identification_login_button, 7);
        sViewsWithIds.put(R.id.identification_creer_cloud, 8);
        sViewsWithIds.put(R.id.identification_login_password, 9);
        sViewsWithIds.put(R.id.identification_resend_activation, 10);
        sViewsWithIds.put(R.id.identification_cancel, 11);
    }

    // views
    public final Button identificationCancel;
    public final Button identificationCreerCloud;
    public final Button identificationLoginButton;
    public final Button identificationLoginPassword;
    public final TextView identificationLoginPending;
    public final ProgressBar identificationProgressbar;
    public final Button identificationResendActivation;
    public final ImageView imageView1;
    public final LinearLayout loginView;
    public final LinearLayout loginView2;
    public final EditText txtLogin;
    public final EditText txtPassword;

    public ActivityLoginCommonBinding(DataBindingComponent bindingComponent, View root) {
        // There are zero observed fields, which is why onFieldChange has no cases.
        super(bindingComponent, root, 0);
        // The array has 12 slots: the root plus the 11 ids above. sIncludes is null because this
        // layout includes nothing.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.identificationCancel = (Button) bindings[11];
        this.identificationCreerCloud = (Button) bindings[8];
        this.identificationLoginButton = (Button) bindings[7];
        this.identificationLoginPassword = (Button) bindings[9];
        this.identificationLoginPending = (TextView) bindings[5];
        this.identificationProgressbar = (ProgressBar) bindings[6];
        this.identificationResendActivation = (Button) bindings[10];
        this.imageView1 = (ImageView) bindings[1];
        // The root view passed in fills slot 0.
        this.loginView = (LinearLayout) bindings[0];
        this.loginView2 = (LinearLayout) bindings[2];
        this.txtLogin = (EditText) bindings[3];
        this.txtPassword = (EditText) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One bit is enough because nothing is tracked per field; hasPendingBindings stays
                // true until executeBindings clears it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, every callback returns false and no rebind is requested.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Resetting under the lock makes hasPendingBindings return false once this has run.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    public static ActivityLoginCommonBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityLoginCommonBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityLoginCommonBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates under the given parent and returns the binding it builds for
        // this layout.
        return (ActivityLoginCommonBinding)DataBindingUtil.inflate(inflater, R.layout.activity_login_common, root, attachToRoot, bindingComponent);
    }
    public static ActivityLoginCommonBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // The view is inflated with a null parent and attachToRoot false, so it is detached; bind
        // then checks its root tag.
        return bind(inflater.inflate(R.layout.activity_login_common, null, false), bindingComponent);
    }
    public static ActivityLoginCommonBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityLoginCommonBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry the tag layout/activity_login_common_0. Any other tag, including
        // null, throws before any view is cast, and the message shows the tag found.
        if (!"layout/activity_login_common_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityLoginCommonBinding(bindingComponent, view);
    }
}
