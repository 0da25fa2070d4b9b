package com.amazon.tv.ffsprovisioneeclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJob;
import com.amazon.tv.ffsprovisioneeclient.remoteconfig.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Utils {
    private static final String TAG = getSafeTag(Utils.class.getSimpleName());
    private static final long DEFAULT_JOB_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * Throws even when invoked through reflection, so no instance ever exists.
     */
    private Utils() {
        throw new AssertionError();
    }

    /**
     * Returns 'FFSC-' + '<input>', no more than a total of 23 characters.
     */
    public static String getSafeTag(final String input) {
        // Truncates to 23 characters, the log tag length limit. For example,
        // "ProvisioningSessionOptionsBuilder" becomes "FFSC-ProvisioningSessio".
        final String tag = "FFSC-" + input;
        return tag.length() <= 23
                ? tag : tag.substring(0, 23);
    }

    /**
     * Returns true if the current user of the device is the primary user, false otherwise.
     */
    public static boolean isProfilePrimary() {
        return MultipleProfileHelper.getForegroundProfileId() ==
                MultipleProfileHelper.DEVICE_OWNER_ID;
    }

    /**
     * Returns the value of the "isFFREnabled" SharedPreferences key, if it exists. Otherwise returns
     * the default value from Config.
     * "isFFREnabled" key is used to enable/disable ffs feature.
     *
     * @return true if ffs feature is enabled, false otherwise.
     */
    public static boolean isFFREnabled() {
        // The stored preference wins. Otherwise the default comes from a freshly built Config.
        return FFSClientApplication.getInstance().getDefaultSharedPreferences()
                .getBoolean("isFFREnabled", Config.builder().build().getFfr().isEnabled());
    }

    /**
     * Returns true if the OOBE activity is not disabled, false otherwise.
     */
    public static boolean isOobeActive(Context context) {
        // Stays false when the lookup throws, e.g. if the component does not exist. Any state
        // other than DISABLED, including DEFAULT, counts as active.
        boolean isOobeActive = false;
        try {
            ComponentName component = new ComponentName(
                    "com.amazon.tv.oobe", "com.amazon.tv.oobe.OOBEActivity");
            isOobeActive = context.getPackageManager().getComponentEnabledSetting(component)
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "OOBE state couldn't be detected", e);
        }
        return isOobeActive;
    }

    /**
     * Returns true if the device is registered with a MAP account, false otherwise.
     */
    public static boolean isRegistered(Context context) {
        MAPAccountManager mapAccountManager = new MAPAccountManager(context);
        if (mapAccountManager.getAccount() == null) {
            Log.i(TAG, "Device not registered with an account");
            return false;
        }
        return true;
    }

    /**
     * Returns a random number between 0 (inclusive) and the given maximum.
     */
    private static long getRandomNumber(long maxValue) {
        // The range is [0, maxValue), so a maxValue of 0 always yields 0.
        return (long) (Math.random() * maxValue);
    }

    /**
     * Returns minimum latency value for the specified job type.
     */
    public static long getMinLatency(FFSJob jobType) {
        switch (jobType) {
            case STOP_PASSWORD_SYNC_JOB:
                return TimeUnit.MINUTES.toMillis(3);

            case SYNC_NETWORK_TOKEN_JOB:
            case CLEAR_NETWORK_TOKEN_JOB:
                // Gives 600,000 ms plus [0, 300,000) ms, i.e. between 10 and 15 minutes.
                return TimeUnit.MINUTES.toMillis(10) + getRandomNumber(TimeUnit.MINUTES.toMillis(5));

            case CONFIG_FETCH_JOB:
                return getConfigFetchInterval();

            default:
                return DEFAULT_JOB_INTERVAL_MS;
        }
    }

    /**
     * Reads remote config sync interval and jitter interval from shared preferences and computes
     * the interval plus a random jitter.
     */
    private static long getConfigFetchInterval() {
        SharedPreferences sharedPreferences =
                FFSClientApplication.getInstance().getDefaultSharedPreferences();

        Config.Common commonConfig = Config.builder().build().getCommon();
        long configSyncInterval = sharedPreferences.getLong(
                "remoteConfigSyncIntervalInSeconds",
                commonConfig.getRemoteConfigSyncIntervalInSeconds());
        long configSyncJitterInterval = sharedPreferences.getLong(
                "remoteConfigSyncJitterIntervalInSeconds",
                commonConfig.getRemoteConfigSyncJitterIntervalInSeconds());

        // Both preferences are in seconds. For example, an interval of 3600 and a jitter of 600
        // give 3,600,000 ms plus [0, 600,000) ms.
        return TimeUnit.SECONDS.toMillis(configSyncInterval)
                + getRandomNumber(TimeUnit.SECONDS.toMillis(configSyncJitterInterval));
    }

    /**
     * Builds headers required for the remote config client creation.
     *
     * @return key-value pairs of header name and value.
     */
    public static Map<String, String> buildClientHeaderParams() {
        Map<String, String> clientHeaderParams = new HashMap<>();
        String encryptedDeviceTypeId =
                DeviceInfo.getInstance().getEncryptedDeviceTypeId();
        clientHeaderParams.put("deviceTypeId", encryptedDeviceTypeId);
        return clientHeaderParams;
    }
}
