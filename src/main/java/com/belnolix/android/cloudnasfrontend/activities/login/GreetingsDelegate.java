/*
 * Fetches the server greeting at most once while the application holds it, and acts on it through
 * dialogs. checkGreetings uses the greeting cached on the application if present; otherwise a
 * background thread requests it with the app version, a fixed app name and an "Android" plus
 * release platform string, caches it, and passes it to the UI thread if the activity is not
 * finishing. handleGreetingsResult may then show a blocking cannot-continue dialog, an optional or
 * mandatory update dialog, and a flash message whose MD5 and acknowledgement time are kept in
 * SharedPreferences to suppress repeats.
 */
package com.belnolix.android.cloudnasfrontend.activities.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.solvelia.api.model.solvelia.SolveliaGreeting;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.webservice.ApplicationsCommonProxy;

public class GreetingsDelegate {

    /**
     * SharedPreferences keys for the last acknowledgement time in epoch milliseconds and the MD5
     * of the acknowledged message.
     */
    public static final String FLASHMESSAGE_DATE = "FlashMessageDate";
    public static final String FLASHMESSAGE_MD5 = "FlashMessageMD5";

    protected GreetingsDelegate() {
        //protected
    }


    /**
     * Non-cancelable dialog whose only button finishes the activity.
     */
    private static void alertCanContinue(Activity activity) {
        // We are unable to continue
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.app_can_continue_reason)).setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.app_update_notif_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                activity.finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private static void alertFlashMessage(Activity activity, final SharedPreferences sharedPreferences, final SolveliaGreeting greeting) {

        // Defaults -1 and the empty string mean nothing was acknowledged yet, which forces the
        // dialog.
        long dateRecuperee = sharedPreferences.getLong(FLASHMESSAGE_DATE, -1);
        String md5Recuperee = sharedPreferences.getString(FLASHMESSAGE_MD5, "");

        // par défaut, on affiche la popup
        boolean displayNotification = true;
        // Suppressed only with the same MD5 and an acknowledgement at most 43200000 ms, twelve
        // hours, ago: same text acknowledged 5 hours ago stays hidden, while 13 hours ago or
        // changed text shows again.
        if (dateRecuperee != -1 && !"".equals(md5Recuperee) && StringUtils.md5(greeting.getFlashMessage()).equals(md5Recuperee)) {
            // si les md5 sont les mêmes, on vérifie la date à laquelle le message a été validé
            final int christmas_seconds = 43200000;
            if (System.currentTimeMillis() - dateRecuperee <= christmas_seconds) { // moins d'une demi-journée s'est passée, on ne va pas afficher la notification
                displayNotification = false;
            }
        }
        // Pour la notification, si le md5 est différent de celui de la dernière notification, on s'en occupe
        if (displayNotification) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.app_message)).setMessage(greeting.getFlashMessage()).setCancelable(false)
                    .setPositiveButton(activity.getResources().getString(R.string.app_update_notif_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The dialog cannot be cancelled, so this button is the only
                                    // way to record the MD5 and time; apply writes them
                                    // asynchronously.
                                    SharedPreferences.Editor edit = sharedPreferences.edit();
                                    edit.putString(FLASHMESSAGE_MD5, StringUtils.md5(greeting.getFlashMessage()));
                                    edit.putLong(FLASHMESSAGE_DATE, System.currentTimeMillis());
                                    edit.apply();
                                    dialog.dismiss();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private static void alertUpdateNotification(final Activity activity, boolean canContinue) {

        // An optional update is shown only while the application's hasUpdatePopupBeenShown flag is
        // false; a mandatory one, with canContinue false, is shown on every call.
        if (!((CloudNasFrontEndApplication) activity.getApplication()).isHasUpdatePopupBeenShown()
                || !canContinue) {
            // Show the popup only once if the user is able to continue.
            ((CloudNasFrontEndApplication) activity.getApplication()).setHasUpdatePopupBeenShown(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Optional: Yes opens the market URL and No cancels the dialog.
            if (canContinue) {
                builder.setMessage(activity.getResources().getString(R.string.app_update_notif))
                        .setCancelable(false)
                        .setPositiveButton(R.string.app_update_notif_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openMarket(activity);
                            }
                        });

                builder.setNegativeButton(R.string.app_update_notif_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            } else {
                // Mandatory: the single button opens the market URL and then finishes the
                // activity.
                builder.setMessage(activity.getResources().getString(R.string.app_update_obligation))
                        .setCancelable(false)
                        .setNeutralButton(R.string.app_update_notif_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openMarket(activity);
                                activity.finish();
                            }
                        });

            }
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    public static void checkGreetings(final Activity activity, final ApplicationsCommonProxy applicationCommon, final SharedPreferences sharedPreferences) {
        final String applicationVersion = ((CloudNasFrontEndApplication) activity.getApplication()).getVersionName();
        final String plateform = "Android" + CloudNasFrontEndApplication.getRelease();
        // A failed fetch leaves the cached greeting null, so the next call tries again.
        if (((CloudNasFrontEndApplication) activity.getApplication()).getGreeting() == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        // The request runs off the UI thread, and the greeting is cached on the
                        // application before any UI work, even when the activity is finishing.
                        final SolveliaGreeting greetings = applicationCommon.getGreetings(applicationVersion, "solveLia", plateform);
                        ((CloudNasFrontEndApplication) activity.getApplication()).setGreeting(greetings);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dialogs are skipped if the activity started finishing while the
                                // request ran.
                                if (!activity.isFinishing()) {
                                    handleGreetingsResult(activity, sharedPreferences, greetings);
                                }
                            }
                        });

                    } catch (Exception e) {
                        // Any failure is only logged; no dialog is shown.
                        Log.e("solveLia", "Upload file error", e);
                    }
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }).start();
        } else {
            handleGreetingsResult(activity, sharedPreferences, ((CloudNasFrontEndApplication) activity.getApplication()).getGreeting());
        }
    }

    /**
     * A null greeting does nothing. Cannot continue without an update gives the blocking dialog; a
     * needed update gives the update dialog, mandatory when canContinue is false; a non-blank
     * flash message is shown in addition to either.
     */
    private static void handleGreetingsResult(final Activity activity, SharedPreferences sharedPreferences, SolveliaGreeting greetings) {
        if (greetings != null) {
            boolean canContinue = greetings.isCanContinue();
            boolean isUpdateNeed = greetings.isUpgradeNeeded();
            if (!canContinue && !isUpdateNeed) {
                alertCanContinue(activity);
            }

            // If an update is awaited
            if (isUpdateNeed) {
                alertUpdateNotification(activity, canContinue);
            }

            // Display notification popup if needed
            if (greetings.getFlashMessage() != null && !"".equals(greetings.getFlashMessage().trim())) {
                alertFlashMessage(activity, sharedPreferences, greetings);
            }
        }
    }

    private static void openMarket(Activity activity) {
        // Opens the market_url string resource with ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getResources().getString(R.string.market_url)));
        activity.startActivity(browserIntent);
    }
}
