/*
 * Configures Guice bindings for the app. The constructor reads the package name, version name and
 * device UUID from the given context, and configure turns them into annotated constants for the
 * user agent, crash reports, and the PrimaryBinding and SecondaryBinding values. It also maps the
 * HTTP client, parser, preferences name and Jabbanizer configuration to their implementations, and
 * asks for static injection into ReportData and CrashReportSender. The constructor must finish
 * before configure runs, since configure reads the fields it fills.
 */
package com.belnolix.android.cloudnasfrontend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.provider.AccountProvider;
import com.belnolix.android.cloudnasfrontend.provider.PreferencesNameProvider;
import com.belnolix.android.cloudnasfrontend.utils.DeviceUuidFactory;
import com.belnolix.android.cloudnasfrontend.webservice.HttpClientProxy;
import com.belnolix.android.crashreport.CrashReportSender;
import com.belnolix.android.crashreport.ReportData;
import com.belnolix.android.inject.PrimaryBinding;
import com.belnolix.android.inject.SecondaryBinding;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.http.HttpClient;
import com.belnolix.api.jabbanizer.parser.JacksonParser;
import com.belnolix.api.jabbanizer.parser.Parser;

import java.util.Locale;
import java.util.UUID;

import roboguice.inject.SharedPreferencesName;

/**
 * Java configuration for Google Guice dependency injection
 */
public class GuiceConfigurationModule extends AbstractModule {

    /**
     * Filled by initDeviceId during construction.
     */
    private String deviceId = null;
    /**
     * Both stay null if the package lookup in initApplicationSignature fails.
     */
    private String appId = null;
    private String versionId = null;
    private Context context = null;

    /**
     * context is stored first because both init methods read it.
     */
    public GuiceConfigurationModule(Context context) {
        super();
        this.context = context;
        initDeviceId();
        initApplicationSignature();
    }

    /**
     * Initialize Signature
     */
    private void initApplicationSignature() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionId = packageInfo.versionName;
            appId = packageInfo.packageName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(CloudNasFrontEndApplication.TAG, "Could not get package info", e);
        }
    }

    /**
     * Initialize the device ID.
     */
    private void initDeviceId() {
        UUID uuid = DeviceUuidFactory.getDeviceUuid(context);
        deviceId = uuid.toString();
    }

    @Override
    protected void configure() {
        // Guice fills the static injected members of these two classes when an injector is created
        // from this module.
        requestStaticInjection(ReportData.class, CrashReportSender.class);

        // Injection requests var -----------------------------------------------------------------
        bindConstant().annotatedWith(Names.named("UserAgent")).to(CloudNasFrontEndApplication.USER_AGENT + versionId);

        /*
         * Android configuration android ID.
         */
        bindConstant().annotatedWith(PrimaryBinding.class).to(appId);
        bindConstant().annotatedWith(CrashReportSender.ReportLimit.class).to(5);
        // PrimaryBinding carries the package name and SecondaryBinding the device UUID, both as
        // read in the constructor.
        bindConstant().annotatedWith(SecondaryBinding.class).to(deviceId);

        /*
         * ReportData simple values
         */
        bindConstant().annotatedWith(ReportData.AppVersionBinding.class).to(versionId);
        // No separator is added: on a device reporting release 8.1 the value is Android8.1.
        bindConstant().annotatedWith(ReportData.PlatformBinding.class).to("Android" + CloudNasFrontEndApplication.getRelease());
        // getDisplayLanguage names the language in the default locale itself, so fr_FR gives
        // français and en_US gives English.
        bindConstant().annotatedWith(ReportData.LanguageBinding.class).to(Locale.getDefault().getDisplayLanguage());

        // ReportData class impl:
        bind(ReportData.StringSupplier.class).to(AccountProvider.class);

        //   Bind var -------------------------------------------------------------------------------
        bind(HttpClient.class).to(HttpClientProxy.class);
        bind(Parser.class).to(JacksonParser.class);
        // The preferences name comes from PreferencesNameProvider at each injection instead of
        // being fixed here.
        bind(String.class).annotatedWith(SharedPreferencesName.class).toProvider(PreferencesNameProvider.class);
        // SolveliaJabbanizerconfig receives the HttpClientProxy and JacksonParser bound just above
        // through its @Inject setters.
        bind(JabbanizerConfig.class).to(SolveliaJabbanizerconfig.class);
    }
}
