/*
 * Maps the app's data-binding layouts to their generated binding classes and back. DataBindingUtil
 * calls getDataBinder with a layout resource id and the inflated root view, and calls getLayoutId
 * with a root view's tag string, so every layout listed in one switch must also have its tags
 * listed in the other. The login layout has three size variants that share one resource id, so
 * only its root tag tells them apart. Each of the other layouts has a single variant and goes
 * straight to its binding's bind method.
 */
package android.databinding;

import android.view.View;

import com.belnolix.android.cloudnasfrontend.BR;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityEndUserLicenceAgreementBinding;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityErrorReportBinding;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityErrorReportPreviewBinding;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityHelpBinding;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityLoginBindingImpl;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityLoginBindingLargeImpl;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityLoginBindingXlargeImpl;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityLoginCommonBinding;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityMediaPlayerLayoutBinding;

/**
 * The app's layout-to-binding mapper, as the data binding compiler makes it for each app:
 * DataBindingUtil asks it for the binding class of a layout, and for the layout of a root view's
 * tag ("layout/&lt;name&gt;_0", or "layout-large/..." and "layout-xlarge/..." for the login variants).
 */
public class DataBinderMapper {

    /** The app's minSdkVersion (manifest); below 14 ViewDataBinding keeps a binding as its root's plain tag. */
    public static final int TARGET_MIN_SDK = 8;

    public DataBinderMapper() {
    }

    /**
     * A layout id that is not listed gives null, which callers take as a layout without bindings.
     * The login case looks at the tag instead, because the resource id alone does not say which of
     * its three variants was inflated.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_login: {
                final Object tag = view.getTag();
                // A login root without a tag cannot be matched to a variant, so this throws rather
                // than return a binding for the wrong layout.
                if (tag == null) throw new RuntimeException("view must have a tag");
                if ("layout/activity_login_0".equals(tag)) {
                    return new ActivityLoginBindingImpl(bindingComponent, view);
                }
                if ("layout-large/activity_login_0".equals(tag)) {
                    return new ActivityLoginBindingLargeImpl(bindingComponent, view);
                }
                if ("layout-xlarge/activity_login_0".equals(tag)) {
                    return new ActivityLoginBindingXlargeImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
            }
            case R.layout.activity_login_common:
                return ActivityLoginCommonBinding.bind(view, bindingComponent);
            case R.layout.activity_end_user_licence_agreement:
                return ActivityEndUserLicenceAgreementBinding.bind(view, bindingComponent);
            case R.layout.activity_error_report:
                return ActivityErrorReportBinding.bind(view, bindingComponent);
            case R.layout.activity_error_report_preview:
                return ActivityErrorReportPreviewBinding.bind(view, bindingComponent);
            case R.layout.activity_help:
                return ActivityHelpBinding.bind(view, bindingComponent);
            case R.layout.activity_media_player_layout:
                return ActivityMediaPlayerLayoutBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /** Layouts with a merge root bind several views; the app has none. */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Reverse lookup used when binding a view that is already inflated. All three login tags give
     * the one login id; for example "layout-large/activity_login_0" gives R.layout.activity_login.
     * A null or unknown tag gives 0, meaning no binding layout.
     */
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/activity_login_0":
            case "layout-large/activity_login_0":
            case "layout-xlarge/activity_login_0":
                return R.layout.activity_login;
            case "layout/activity_login_common_0":
                return R.layout.activity_login_common;
            case "layout/activity_end_user_licence_agreement_0":
                return R.layout.activity_end_user_licence_agreement;
            case "layout/activity_error_report_0":
                return R.layout.activity_error_report;
            case "layout/activity_error_report_preview_0":
                return R.layout.activity_error_report_preview;
            case "layout/activity_help_0":
                return R.layout.activity_help;
            case "layout/activity_media_player_layout_0":
                return R.layout.activity_media_player_layout;
        }
        return 0;
    }

    /**
     * Only the _all id has a name here; every other id gives null.
     */
    public String convertBrIdToString(int id) {
        return id == BR._all ? "_all" : null;
    }
}
