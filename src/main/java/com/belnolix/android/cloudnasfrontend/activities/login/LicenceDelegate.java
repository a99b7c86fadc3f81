/*
 * Decides whether the user must accept a licence before going on. checkLicence compares the
 * version stored under "licenceVersion" in SharedPreferences with the trimmed version of a Licence
 * built from the application context, those preferences and the value 1. When nothing is stored or
 * the two differ, it shows a LicenceDialog and returns false; otherwise it returns true. Accepting
 * calls licence.accept() before the activity's own listener, while refusing only forwards to that
 * listener.
 */
package com.belnolix.android.cloudnasfrontend.activities.login;

import android.app.Activity;
import android.content.SharedPreferences;

import com.belnolix.android.cloudnasfrontend.dialogs.LicenceDialog;
import com.belnolix.android.cloudnasfrontend.pojo.Licence;

public class LicenceDelegate {

    protected LicenceDelegate() {
        //protected
    }

    protected static boolean checkLicence(final Activity activity, final LicenceDialog.LicenceListener activityListener,
                                          SharedPreferences sharedPreferences) {
        final Licence licence = new Licence(activity.getApplicationContext(), sharedPreferences, 1);

        String lastLicenceAccepted = sharedPreferences.getString("licenceVersion", null);
        if (lastLicenceAccepted == null || !lastLicenceAccepted.equals(licence.getLicenceVersion()
                .trim())) {
            // display the licence to the user

            LicenceDialog ld = new LicenceDialog(activity, licence,
                    new LicenceDialog.LicenceListener() {
                        /**
                         * Action to do if accept licence
                         */
                        @Override
                        public void accept() {
                            licence.accept();

                            activityListener.accept();
                        }

                        @Override
                        public void refuse() {
                            activityListener.refuse();
                        }
                    }, true);
            ld.show();
            // False means the dialog is open and the outcome reaches the caller through
            // activityListener.
            return false;
        }
        return true;
    }


}
