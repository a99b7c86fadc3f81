/*
 * Settings screen that loads its entries from an XML preference resource, attaches click handlers
 * to each entry, and reports back to the calling activity through a result code. Cache,
 * hidden-file and thumbnail clicks set flags that onBackPressed turns into result code 22. The
 * code-lock entries open PIN check or set dialogs, and their listeners update the lock checkbox
 * and the static isCodeLockingChanging flag. onPause stores the lock state while a change is
 * pending, onResume reloads the checkbox from the default preferences, and onCreate uses the
 * static flags to tell pinCodeManager to skip the next lock screen.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.github.ajalt.reprint.core.Reprint;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.mediaexplorer.ImageCache;
import com.belnolix.android.cloudnasfrontend.activities.mediaexplorer.ImageCacheParams;
import com.belnolix.android.cloudnasfrontend.cache.DiskLruCache;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dialogs.FolderChooserDialog;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;
import com.belnolix.android.crashreport.ErrorReporter;

import java.io.IOException;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;

public class ParametersSubPreferencesActivity extends RoboSherlockPreferenceActivity {

  /**
   * Key in the injected sharedPreferences that holds the stored PIN; a null value means no PIN
   * exists yet, so clicks open the set dialog instead of the check dialog.
   */
  private static final String PREF_KEY_CODE = "code";

  @Inject
  private SharedPreferences sharedPreferences;

  @Inject
  private DaoConnection webDavConnection;

  @Inject
  private PinCodeManager pinCodeManager;

  @Inject
  protected DaoFactory daoFactory;

  @Inject
  protected DaoContext daoContext;

  protected DaoManager daoManager;

  @Inject
  protected CloudnasProxy cloudnasProxy;

  /**
   * Checkbox state read inside the lock click listener, so it holds the value after the toggle; it
   * is kept in the saved bundle across recreation.
   */
  protected boolean isCheckedBefore;

  private boolean isNavigatin;

  /**
   * Both flags are static, so they outlive a recreated instance; onCreate reads them to decide
   * whether the next lock screen is skipped.
   */
  protected static boolean isCodeLockingSetting;

  protected static boolean isCodeLockingChanging;

  /**
   * This flag and the two below are set only by clicks and read only in onBackPressed to choose
   * the result code.
   */
  private boolean isCacheRefreshed;

  private boolean isThumbnailChanged;

  private boolean isHiddenChanged;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // Window features must be requested before content is added, so this runs ahead of
    // super.onCreate and setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // The current field value is the fallback if the key is absent.
      isCheckedBefore = savedInstanceState.getBoolean("isCheckedBefore", isCheckedBefore);
    }
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().hide();
    }

    // A DaoContextException is only logged, which leaves daoManager null.
    initDao();

    // The nested screen is loaded before the add* calls below because each of them looks up its
    // entry with findPreference.
    addPreferencesFromResource(R.xml.preferences);
    setContentView(R.layout.preferences);
    final PreferenceScreen screen = (PreferenceScreen) findPreference("parametersPreferences");
    setPreferenceScreen(screen);

    addDownloadLocation();
    addDisplayHiddenFiles();
    addCodeLock();
    addCodeLockSet();
    addCodeLockFingerprint();
    addDisplayThumbnails();

    addAutoSendReport();

    addClearCacheSize();
    addSetCacheSize();

    // Either flag means a PIN dialog flow was in progress, so the lock screen that would normally
    // follow the resume is suppressed.
    if (isCodeLockingSetting) {
      // Ignore the next lock screen
      pinCodeManager.setChanging(true);
    } else if (isCodeLockingChanging) {
      // Ignore the next lock screen
      pinCodeManager.setChanging(true);
    } else {
      pinCodeManager.setChanging(false);
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("isCheckedBefore", isCheckedBefore);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void initDao() {
    try {
      daoContext.setContext(3);
      daoManager = daoFactory.getInstance(getApplication());
    } catch (final DaoContextException e) {
      Log.e("solveLia", "Error Initializing the daoManager", e);
    }
  }

  @Override
  public void onBackPressed() {
    // Custom code 22 tells the caller that the cache, hidden-file or thumbnail settings were
    // touched; otherwise the result is RESULT_OK.
    if (isCacheRefreshed || isHiddenChanged || isThumbnailChanged) {
      setResult(22, getIntent());
    } else {
      setResult(RESULT_OK, getIntent());
    }
    finish();
    super.onBackPressed();
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false turns off the search key on this screen.
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // While isNavigatin is false, pausing resets the result to RESULT_CANCELED.
    if (!isNavigatin) {
      setResult(RESULT_CANCELED, getIntent());
    }

    if (isCodeLockingChanging) {
      final Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
      // Stores the inverse of the clicked state, which is the state before the click, so leaving
      // during a PIN check keeps the old lock setting; e.g. unchecking gives isCheckedBefore
      // false, so true is written.
      editor.putBoolean("parametersCodeLock", isCheckedBefore ? false : true);
      editor.remove("parametersCodeLockAsked");
      editor.apply();
    }
  }

  /**
   * The key must exist in the loaded screen, or pref is null and the calls below throw; a null
   * listener or summary leaves that part unchanged.
   */
  private void addParameter(final String preferenceName, final String summary, final OnPreferenceClickListener listener) {
    final Preference pref = findPreference(preferenceName);
    if (listener != null) {
      pref.setOnPreferenceClickListener(listener);
    }
    if (summary != null) {
      pref.setSummary(summary);
    }
  }

  private void addDisplayHiddenFiles() {
    final CheckBoxPreference pref = (CheckBoxPreference) findPreference("parametersDisplayHidenfiles");
    pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(final Preference preference) {
        // Any click counts as a change, even if the box is toggled back afterwards.
        isHiddenChanged = true;
        return true;
      }
    });
  }

  private void addDisplayThumbnails() {
    final CheckBoxPreference pref = (CheckBoxPreference) findPreference("parametersDisplayThumbnails");
    pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(final Preference preference) {
        isThumbnailChanged = true;
        return true;
      }
    });
  }

  private void addCodeLock() {
    final CheckBoxPreference pref = (CheckBoxPreference) findPreference("parametersCodeLock");
    pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(final Preference preference) {
        // The checkbox toggles before this listener runs, so isChecked returns the new state.
        isCheckedBefore = ((CheckBoxPreference) preference).isChecked();

        final String code = sharedPreferences.getString(PREF_KEY_CODE, null);
        // With no PIN stored, only enabling opens the set dialog, and unchecking needs nothing
        // more; with a PIN stored, either direction must pass the PIN check.
        if (code == null) {
          // Need to set the password

          if (((CheckBoxPreference) preference).isChecked()) {
            setNewCodePin();
            ((CheckBoxPreference) preference).setChecked(true);
          }
        } else {
          // Need to check the password

          displayCodeChangeDialog();
        }
        return true;
      }
    });
  }

  private void addCodeLockFingerprint() {
    final CheckBoxPreference pref = (CheckBoxPreference) findPreference("parametersCodeLockFingerprint");

    // Without a scanner or an enrolled fingerprint, the entry is forced off and disabled, and the
    // summary says which of the two is missing.
    if (Reprint.isHardwarePresent()) {
      // Hardware available
      if (!Reprint.hasFingerprintRegistered()) {
        pref.setChecked(false);
        pref.setEnabled(false);
        pref.setSummary(getResources().getString(R.string.parameters_code_lock_set_fingerprint_no_print_subtitle));
      }
    } else {
      // Hardware not available
      pref.setChecked(false);
      pref.setEnabled(false);
      pref.setSummary(getResources().getString(R.string.parameters_code_lock_set_fingerprint_no_scanner_subtitle));
    }
  }

  private void addCodeLockSet() {
    final Preference pref = (Preference) findPreference("parametersCodeLockSet");
    pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(final Preference preference) {
        final String code = sharedPreferences.getString(PREF_KEY_CODE, null);
        // With no PIN yet, a new one is set directly; otherwise the current PIN must be checked
        // first.
        if (code == null) {
          // Need to set the password
          setNewCodePin();
        } else {
          // Need to check the password
          displayCodeSetDialog();
        }
        return true;
      }
    });
  }

  private void addDownloadLocation() {
    addParameter("parametersDownloadLocation", getDownloadLocationLabel(), new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(final Preference preference) {
        changeDownloadPath(preference);
        return true;
      }
    });
  }

  private void addAutoSendReport() {
    final CheckBoxPreference pref = (CheckBoxPreference) findPreference("parametersAutoSendReport");
    pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(final Preference preference) {
        ErrorReporter.setEnabled(((CheckBoxPreference) preference).isChecked());
        return true;
      }
    });
  }

  private String getDownloadLocationLabel() {
    // A null stored path falls back to the default label resource.
    String path = sharedPreferences.getString("parametersDownloadLocation", null);

    if (path == null) {
      path = getResources().getString(R.string.parameters_download_default);
    }

    return path;
  }

  private void addClearCacheSize() {
    // If the size cannot be computed, the label stays empty; it is still non-null, so it replaces
    // the summary.
    String label = "";
    final String titleCache = getResources().getString(R.string.parameters_cache_subtitle);
    try {
      label = titleCache + "\n[" +
          StringUtils.sizeToKoMoGo(InternalFileUtils.calculateFolderSize(getCacheDir().getAbsolutePath())) + "]";
    } catch (final IOException e) {
      Log.e("solveLia", "Unknow cache size ", e);
    }

    addParameter("parametersCache", label, new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(final Preference preference) {
        clearCache();
        return true;
      }
    });
  }

  private void setCacheSize(final int size) {
    final Editor editor = sharedPreferences.edit();
    // Saved as a long because addSetCacheSize reads this key with getLong.
    editor.putLong("parametersCacheSize", size);
    editor.apply();

    final Preference pref = findPreference("parametersCacheSize");
    pref.setSummary(getResources().getString(R.string.parameters_cachesize_subtitle) + "\n[" + size + " " +
        getResources().getString(R.string.parameters_mega) + " ]");
  }

  private void clearCache() {
    // The three try blocks are independent, so a failure in one step still lets the others run and
    // the toast is still shown.
    try {
      InternalFileUtils.deleteFilesInFolder(getCacheDir().getAbsolutePath());
      InternalFileUtils.resetCacheDirSize();
    } catch (final IOException e) {
      Log.e("solveLia", "Could not clear interna storage", e);
    }

    try {
      // Clears the thumbnail image cache named "thumbs" and the disk cache named "http" in
      // addition to the files in the cache directory.
      final ImageCacheParams cacheParamsdd = new ImageCacheParams("thumbs");
      new ImageCache(this, cacheParamsdd).clearCaches();
      DiskLruCache.clearCache(this, "http");
    } catch (final RuntimeException e) {
      Log.e("solveLia", "Could not clear interna storage", e);
    }

    try {
      findPreference("parametersCache").setSummary(
          getResources().getString(R.string.parameters_cache_subtitle) + "\n["
          + StringUtils.sizeToKoMoGo(InternalFileUtils.calculateFolderSize(getCacheDir().getAbsolutePath())) + "]");
      // The caller is told about the refresh only if the size was recomputed without an
      // IOException.
      isCacheRefreshed = true;
    } catch (final IOException e) {
      Log.e("solveLia", "Could not clear interna storage", e);
    }

    Toast.makeText(this, getResources().getString(R.string.parameters_cache_complete), Toast.LENGTH_LONG).show();
  }

  /**
   * On success the checkbox keeps the clicked state. On failure or cancel it reverts and the
   * pre-click value is saved. For example, lock on and the user unchecks, so isCheckedBefore is
   * false, and a wrong PIN gives the checkbox true and a saved value of true.
   */
  private void displayCodeChangeDialog() {
    final Preference pref = findPreference("parametersCodeLock");
    final PinCodeListener pinCodeListener = new PinCodeListener() {

      @Override
      public void success() {
        isCodeLockingChanging = false;
        ((CheckBoxPreference) pref).setChecked(isCheckedBefore);
      }

      @Override
      public void failure() {
        isCodeLockingChanging = false;
        ((CheckBoxPreference) pref).setChecked(!isCheckedBefore);
        final Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("parametersCodeLock", !isCheckedBefore);
        editor.apply();
      }

      @Override
      public void cancel() {
        isCodeLockingChanging = false;
        ((CheckBoxPreference) pref).setChecked(!isCheckedBefore);
        final Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("parametersCodeLock", !isCheckedBefore);
        editor.apply();
      }
    };

    final CodePickerCheckDialog codePickerCheckDialog = new CodePickerCheckDialog(this,
        0, pinCodeListener, false);
    // Set before show so that onPause and a recreated onCreate see a change in progress while the
    // dialog is open.
    isCodeLockingChanging = true;
    codePickerCheckDialog.show();
  }

  private void displayCodeSetDialog() {
    final PinCodeListener pinCodeListener = new PinCodeListener() {

      @Override
      public void success() {
        // After the current PIN is verified, the flow continues into choosing a new PIN.
        setNewCodePin();
      }

      @Override
      public void failure() {
        isCodeLockingChanging = false;
      }

      @Override
      public void cancel() {
        isCodeLockingChanging = false;
      }
    };

    final CodePickerCheckDialog codePickerCheckDialog = new CodePickerCheckDialog(this,
        0, pinCodeListener);
    codePickerCheckDialog.show();
  }

  private void setNewCodePin() {
    final PinCodeListener pinCodeListener = new PinCodeListener() {

      @Override
      public void success() {
        // A new PIN set successfully turns the lock checkbox on; failure or cancel leaves it off.
        isCodeLockingChanging = false;
        final Preference pref = findPreference("parametersCodeLock");
        ((CheckBoxPreference) pref).setChecked(true);
      }

      @Override
      public void failure() {
        final Preference pref = findPreference("parametersCodeLock");
        isCodeLockingChanging = false;
        ((CheckBoxPreference) pref).setChecked(false);
      }

      @Override
      public void cancel() {
        final Preference pref = findPreference("parametersCodeLock");
        isCodeLockingChanging = false;
        ((CheckBoxPreference) pref).setChecked(false);
      }
    };

    final CodePickerSetDialog codePickerSetDialog = new CodePickerSetDialog(this, pinCodeListener);
    codePickerSetDialog.show();

  }

  private void selectDefaultDownload(final Preference preference) {
    final Editor editor = sharedPreferences.edit();
    // Writing null through SharedPreferences.Editor removes the key, so getDownloadLocationLabel
    // falls back to the default label.
    editor.putString("parametersDownloadLocation", null);
    editor.apply();
    preference.setSummary(getDownloadLocationLabel());
  }

  private void openFolderChooserDialog(final Preference preference) {
    final String title = getResources().getString(R.string.parameters_folderchooser_destination);
    final String message = getResources().getString(R.string.parameters_folderchooser_destination_subtitle);

    final FolderChooserDialog fDialog = new FolderChooserDialog(this, title, message);
    fDialog.setCancelable(true);
    fDialog.setPositiveButton(new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        final Editor editor = sharedPreferences.edit();
        // Saves the folder chosen in the dialog and shows it as the new summary.
        editor.putString("parametersDownloadLocation", fDialog.getSelectedPath());
        editor.apply();
        preference.setSummary(getDownloadLocationLabel());
      }
    });
    fDialog.show();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled child activity turns this screen's result into RESULT_CANCELED as well.
    if (resultCode == RESULT_CANCELED) {
      setResult(RESULT_CANCELED, getIntent());
    }
  }

  private void changeDownloadPath(final Preference preference) {
    final Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.parameters_folderchooser_destination);
    builder.setItems(R.array.parameters_folderchooser_choices, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // Indexes follow the order of the choices array: 0 restores the default location, 1 opens
        // the folder chooser, and any other index does nothing.
        if (which == 0) {
          selectDefaultDownload(preference);
        } else if (which == 1) {
          openFolderChooserDialog(preference);
        }
      }
    });
    builder.create().show();
  }

  /**
   * Sizes in the unit of the parameters_mega label, indexed by the position picked in
   * parameters_cachesize_choices; e.g. picking the third item stores 100. The array resource must
   * not list more than four choices, or the lookup goes out of bounds.
   */
  private static final int[] CACHE_SIZES = new int[] { 10, 50, 100, 200 };

  private void addSetCacheSize() {
    // If the key holds another type, getLong throws ClassCastException; the key is then rewritten
    // as the long 50, which is also the value shown.
    long size = 50;
    try {
      size = sharedPreferences.getLong("parametersCacheSize", 50);
    } catch (final ClassCastException e) {
      final Editor editor = sharedPreferences.edit();
      editor.putLong("parametersCacheSize", 50);
      editor.apply();
    }

    final String label = getResources().getString(R.string.parameters_cachesize_subtitle) + "\n[" + size + " " +
    getResources().getString(R.string.parameters_mega) + " ]";

    addParameter("parametersCacheSize", label, new OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(final Preference preference) {
        setupCache();
        return true;
      }
    });
  }

  private void setupCache() {
    final Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.parameters_cachesize_choose);
    builder.setItems(R.array.parameters_cachesize_choices, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        final int size = CACHE_SIZES[which];
        setCacheSize(size);
      }
    });
    builder.create().show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads the lock checkbox from the default preferences, with false as the fallback, so
    // values written in onPause or by the dialog listeners show up on return.
    final CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("parametersCodeLock");
    final boolean codeLockingtNew = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
        "parametersCodeLock", false);
    checkBox.setChecked(codeLockingtNew);
  }

  /**
   * Close the navigation activity.
   * 
   * @param view
   *          a {@link View}.
   */
  public void onClickHome(final View view) {
    // Delegates to onBackPressed so the home button returns the same result code as the back key.
    onBackPressed();
  }
}
