/*
 * Identifies the device by matching the build model string against a fixed table of device types,
 * then answers capability questions from that type: performance and memory tiers, a device type
 * id, and whether ultra-HD output is possible. One instance is shared; createInstance must run
 * before getInstance, which otherwise throws. If it is created with listening on, it computes
 * ultra-HD availability and HDCP 2.2 support from the display's modes and HDCP version. It then
 * compares the result with the listener's last known mode to decide whether to notify the
 * listener, log only, or mark the change pending. On capable devices each HDMI plug-in broadcast
 * repeats that computation.
 */
package com.amazon.tv.config;

import amazon.os.Build;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.android.service.hdmi.AmazonHdmiServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceInfo {

    /**
     * Callback contract driven by refreshUltraHDSupportSettings. It reads the last known mode to
     * compare against the fresh one and, on a difference, calls onUltraHdStatusChanged and then
     * setLastKnownUltraHdMode, so the new value is delivered before it is stored.
     */
    @Deprecated
    public static interface IDeviceInfoChangedListener {
        public void onUltraHdStatusChanged(UltraHDSupport newStatus);
        /**
         * A null return counts as no stored state: a fresh UNAVAILABLE result is then only logged,
         * while a fresh AVAILABLE result is reported as a change.
         */
        public UltraHDSupport getLastKnownUltraHdMode();
        public void setLastKnownUltraHdMode(UltraHDSupport newStatus);
    }

    /**
     * Each constant pairs a device id string, the model string matched against the build model,
     * and a numeric id. The model column is not unique: AFTSO001 and AFTMM each appear on two
     * constants.
     */
    public enum DeviceType {

        DEVICE_148("ADVBD696BHNV5", "AFTM", 148), // AFTM
        DEVICE_1534884("AKPGW064GI9HE", "AFTMM", 1534884), // AFTMM
        SLOANE("A12GXV8XMS007S", "AFTS", 112),  // AFTS
        BUELLER("A2E0SNTXJVT7WK", "AFTB", 144), // DEFAULT
        TANK("A2LWARUGJLBYEW", "AFTT", 487),    // AFTT
        MARGO("AGHZIK8D6X7QR", "AFTRS", 537),   // AFTRS
        KEIRA("A1F8D55J0FWDTN", "AFTKMST12", 753),// AFTKMST12
        JOYCE("AP4RS91ZQ0OOI", "AFTJMST12", 855),// AFTJMST12
        BLANCHE("A1P7E7V3FCZKU6", "AFTBAMR311", 752),// AFTBAMR311
        ELKA("AFF5OAL5E3DIU", "AFTEAMR311", 854),// AFTEAMR311
        STARK("A3HF4YRA2L7XGC", "AFTA", 672),   //AFTA
        NEEDLE("A2GFL5ZMWNE0PX", "AFTN", 632),  // AFTN
        DEVICE_3885204("A3SUJTTQGF9GNF", "AFTSO001", 3885204), // AFTSO001
        DEVICE_1594062("A346DYAAR4WSNS", "AFTSO001", 1594062),// AFTSO001
        DEVICE_1709350("ARJHEDRXLP6DM", "AFTWI001", 1709350), // AFTWI001
        DEVICE_1594076("A93SQJNJQLDSS", "AFTEU014", 1594076), // AFTEU014
        DEVICE_5021858("A1AGU0A4YA5RF9", "AFTEUFF014", 5021858), // AFTEUFF014
        DEVICE_5341696("AN630UQPG2CA4", "AFTDCT31", 5341696), // AFTDCT31
        DEVICE_6270204("A8MCGN45KMHDH", "AFTTIFF43", 6270204), // AFTTIFF43
        DEVICE_6270202("A33S43L213VSHQ", "AFTTI43", 6270202), // AFTTI43
        DEVICE_5073418("A2NYIDFQSJW39B", "AFTTIFF55", 5073418), // AFTTIFF55
        DEVICE_3885214("A2WJI2JG7UW2O1", "AFTEU011", 3885214),// AFTEU011
        DEVICE_1739748("A2JKHJ0PX4J3L3", "AFTR", 1739748), // AFTR
        DEVICE_5013850("A2WV8TTM37P2CB", "AFTMM", 5013850), // AFTMM
        DEVICE_5077308("A31DTMEEVDDOIV", "AFTSS", 5077308), // AFTSS
        DEVICE_5085200("A265XOI9586NML", "AFTSSS", 5085200), // AFTSSS
        DEVICE_5249280("A30OJ8LMIAF6GP", "AFSMWI", 5249280), // AFSMWI
        DEVICE_1551036("A8460TGQE1FL7", "AFTLE", 1551036), // AFTLE
        DEVICE_5074398("A3MTL1JKF2IXY3", "AFTBU001", 5074398), // AFTBU001
        DEVICE_5348806("A2FDUYD6UQ1BQ", "AFTPR001", 5348806), // AFTPR001
        DEVICE_5182030("A23OB0X4CSIURJ", "AFTLFT962X3", 5182030), // AFTLFT962
        DEVICE_5085522("A1D8YU8R1NDU9J", "AFTLBT962E2", 5085522), // AFTLBT962
        DEVICE_5183232("A1J1VLGWV5DNH8", "AFTSKI001", 5183232), // AFTSKI001
        DEVICE_5363960("AX3IM6H23Z3E9", "AFTDUR001", 5363960), // AFTDUR001
        DEVICE_5364652("AJARKPEHE66NN", "AFTDOL001", 5364652), // AFTDOL001
        DEVICE_5361324("A1LC8PD6F18B9D", "AFTAME001", 5361324), // AFTAME001
        DEVICE_5177546("A36URTS2ZYZ2VH", "AFTGRO001", 5177546), // AFTGRO001
        DEVICE_5177410("AO41ONMTRU6WE", "AFTKING", 5177410), // AFTKING
        DEVICE_5363466("A11LTYHMUA9IVC", "AFTSMST22", 5363466), // AFTSMST22
        DEVICE_5087430("AS9PISHXYUKN3", "AFTWMST22", 5087430), // AFTWMST22
        DEVICE_5542406("A3PP231UA7WSGV", "AFTL4MST22", 5542406), // AFTL4MST22
        DEVICE_5180112("A38XLO5JMXD34F", "AFTLFMST22", 5180112), // AFTLFMST22
        DEVICE_5098280("A2MGXR8OYP6PPI", "AFTHA001", 5098280), // AFTHA001
        DEVICE_5568582("A1GAVERFF7K6QE", "AFTHA003", 5568582), // AFTHA003
        DEVICE_5565018("A3GX5HW2XVSRYM", "AFTHA002", 5565018), // AFTHA002
        DEVICE_5426790("AHCEDGRIFN5RP", "AFTANNA0", 5426790) // AFTANNA0
        ;

        /**
         * Returned by getEncryptedDeviceTypeId on API levels below 24.
         */
        private final String mDeviceId;
        private final String mDeviceModel;
        private final int mId;

        private DeviceType(final String deviceId, final String deviceModel, final int id) {
            mDeviceId = deviceId;
            mDeviceModel = deviceModel;
            mId = id;
        }

        /**
         * The scan runs in declaration order, so for a model listed twice the earlier constant
         * wins: AFTSO001 resolves to DEVICE_3885204 and AFTMM to DEVICE_1534884. Matching is exact
         * and case-sensitive through equals, and a null model matches nothing and falls through to
         * the default.
         */
        private static DeviceType getDeviceTypeForModel(final String deviceModel) {
            for (DeviceType type : values()) {
                if (type.mDeviceModel.equals(deviceModel)) {
                    return type;
                }
            }
            // unknown models default to BUELLER
            return BUELLER;
        }
    }

    @Deprecated
    public enum UltraHDSupport {
        UNAVAILABLE, AVAILABLE
    }

    private static final String TAG = DeviceInfo.class.getSimpleName();
    /**
     * Set once by createInstance and never replaced afterwards.
     */
    private static DeviceInfo sInstance;

    private boolean mHasPendingChangeToUltraHDSupport = false;
    /**
     * Only written by retrieveUltraHDSupport, so it stays false when the instance was created
     * without listening.
     */
    private boolean mIsHdcp22Supported = false;
    /**
     * When null, the last known mode is treated as absent and detected changes are flagged as
     * pending instead of delivered.
     */
    private IDeviceInfoChangedListener mDeviceChangedHandler;
    /**
     * Null until the first refresh, which happens only when listening was requested at creation.
     */
    private UltraHDSupport mCurrentUltraHDSupport;

    private final Context mContext;
    /**
     * Filled lazily by getDeviceType and reused for the life of the instance.
     */
    private DeviceType mDeviceType;

    private DeviceInfo(final Context context, boolean listenUltraHDStatus) {
        mContext = context;
        init(context, listenUltraHDStatus);
    }

    /**
     * Throws IllegalStateException rather than returning null when createInstance has not run yet.
     */
    public static DeviceInfo getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Instance is null");
        }

        return sInstance;
    }

    private void init(final Context context, boolean listenUltraHDStatus) {
        // Without listening, no receiver is registered and neither UHD field is ever computed.
        if(listenUltraHDStatus) {
            setupUltraHDStatus(mContext);
        }
    }

    /**
     * Creates a singleton of the class.
     *
     * @param context context to be used.
     * @param listenUltraHDStatus whether we need to listen broadcast about UHD status change
     */
    public static void createInstance(final Context context, boolean listenUltraHDStatus) {
        // Only the first call builds the instance; later calls are ignored, including their
        // context and listening flag.
        if (sInstance == null) {
            sInstance = new DeviceInfo(context, listenUltraHDStatus);
        }
    }

    /**
     * @return True if the Fire TV devices has low performance and/or memory constraints. The flag
     * is used to apply performance related optimizations.
     */
    public boolean isLowPerformance() {
        // This is a membership list only. Any type not named here reports false. That includes
        // BUELLER, which every unrecognised model maps to: an unknown model resolves to BUELLER,
        // hits the default branch and returns false.
        switch (getDeviceType()) {
            case DEVICE_148:
            case TANK:
            case NEEDLE:
            case DEVICE_1534884:
            case KEIRA:
            case DEVICE_1551036:
            case DEVICE_3885204:
            case DEVICE_1594062:
            case DEVICE_1709350:
            case DEVICE_1594076:
            case DEVICE_3885214:
            case DEVICE_5021858:
            case DEVICE_5341696:
            case DEVICE_6270204:
            case DEVICE_6270202:
            case DEVICE_5073418:
            case DEVICE_5013850:
            case DEVICE_5077308:
            case DEVICE_5085200:
            case DEVICE_5249280:
            case BLANCHE:
            case STARK:
            case DEVICE_5363466:
            case DEVICE_5087430:
            case DEVICE_5542406:
            case DEVICE_5180112:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return True if the Fire TV devices has low memory constraints. The flag
     * is used to apply memory related optimizations.
     */
    public boolean isLowMemory() {
        // Hardcoded list of device types that count as low memory

        switch (getDeviceType()) {
            // This list overlaps with isLowPerformance but differs from it. NEEDLE is low
            // performance but not low memory, and DEVICE_5074398 is low memory only, so callers
            // must check each flag on its own.
            case DEVICE_1594062: //AFTSO
            case DEVICE_3885214: //AFTEU01
            case DEVICE_148: //AFTM
            case TANK: //AFTT
            case DEVICE_1534884: //AFTMM
            case KEIRA: //AFTKM
            case DEVICE_1551036: //AFTL
            case DEVICE_5013850: //AFTMM
            case DEVICE_5077308: //AFTSS
            case DEVICE_5085200: //AFTSSS
            case DEVICE_5249280:
            case BLANCHE:
            case DEVICE_5074398:
            case DEVICE_5348806:
            case DEVICE_5183232:
            case DEVICE_5363960:
            case DEVICE_5364652:
            case DEVICE_5361324:
            case DEVICE_5177546:
                return true;
            default:
                return false;
        }
    }

    public DeviceType getDeviceType() {
        // The first call resolves the model and caches the match; later calls skip the table scan.
        if (mDeviceType == null) {
            mDeviceType = DeviceType.getDeviceTypeForModel(Build.MODEL);
        }

        return mDeviceType;
    }

    public String getEncryptedDeviceTypeId() {
        // Below API 24 the id comes from the known device type table
        if(Build.VERSION.SDK_INT < VERSION_CODES.N) return getDeviceType().mDeviceId;
        // From API 24 the platform-reported id is used, so an unknown model no longer falls back
        // to BUELLER's table id.
        return Build.VERSION.DEVICE_TYPE_ID;
    }

    public boolean deviceSupportsUltraUD() {
        // The system feature check runs first. The legacy table is consulted only when that
        // feature is absent, and either one alone makes the result true.
        return mContext.getPackageManager().hasSystemFeature("amazon.hardware.ultra_hd") ||
                LegacyDeviceCapability.deviceSupportsUltraUD(getDeviceType());
    }

    private void retrieveUltraHDSupport(Context context) {
        UltraHDSupport availability;
        // A device without UHD capability is marked UNAVAILABLE without querying display modes. A
        // capable one is AVAILABLE only if some display mode reaches 2160 lines.
        if(!deviceSupportsUltraUD()) {
            availability = UltraHDSupport.UNAVAILABLE;
        } else {
            // Passing true selects getSupportedModes on the reflective path below API 23; from API
            // 23 the flag has no effect.
            if (queryUltraHDMode(context, true)) {
                availability = UltraHDSupport.AVAILABLE;
            } else {
                availability = UltraHDSupport.UNAVAILABLE;
            }
        }
        mCurrentUltraHDSupport = availability;
        // HDCP is probed on every recomputation regardless of the UHD outcome, so it is refreshed
        // on each plug-in as well.
        mIsHdcp22Supported = isHdcp22Supported(context);
        Log.i(TAG, "utlraHD Support determination:" + availability.name() + " hdcp2.2:" + mIsHdcp22Supported);
    }

    private void setupUltraHDStatus(Context context) {
        // The receiver is registered only on UHD-capable devices, but the initial refresh below
        // runs in either case.
        if(deviceSupportsUltraUD()) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Missing extras, or a state other than 0 or 1, leave the label at Unknown and
                    // plugState at -1, so nothing is recomputed.
                    String hdmiConnection = "Unknown";
                    int plugState = -1;

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        plugState = extras.getInt("state", -1);
                    }

                    switch (plugState) {
                        case 0:
                            hdmiConnection = "Unplugged";
                            break;
                        case 1:
                            hdmiConnection = "Plugged";
                            break;
                    }
                    Log.i(TAG, "HDMI connection is now " + hdmiConnection);
                    // Only a plug-in triggers recomputation; an unplug is just logged, and the
                    // previously computed values stay in place.
                    if (plugState == 1) {
                        refreshUltraHDSupportSettings(context);
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG"));
        }
        // Computes the initial state at once instead of waiting for the first plug broadcast.
        refreshUltraHDSupportSettings(context);
    }

    private void refreshUltraHDSupportSettings(Context context) {
        // Recomputes mCurrentUltraHDSupport first, so the comparison below uses fresh data.
        retrieveUltraHDSupport(context);
        UltraHDSupport lastKnownHDMIState = null;
        if (mDeviceChangedHandler != null) {
            lastKnownHDMIState = mDeviceChangedHandler.getLastKnownUltraHdMode();
        }
        // Acts only when no mode is stored or the stored one differs; an equal stored mode ends
        // here with nothing logged.
        if(lastKnownHDMIState == null || !lastKnownHDMIState.equals(mCurrentUltraHDSupport)) {
            String modeLabel = mCurrentUltraHDSupport.name();
            // A first-time UNAVAILABLE counts as initial state: it is only logged, with no
            // callback and no pending flag. Example: with no listener and a device reporting
            // AVAILABLE, lastKnown is null but the mode is AVAILABLE, so the else branch sets the
            // pending flag.
            if(lastKnownHDMIState == null && mCurrentUltraHDSupport == UltraHDSupport.UNAVAILABLE) {
                Log.i(TAG, "Initializing persistent UltraHD support to " + modeLabel);
            } else {
                if (mDeviceChangedHandler != null) {
                    Log.i(TAG, "Display mode has changed from " + lastKnownHDMIState + " -> " + modeLabel);
                    mDeviceChangedHandler.onUltraHdStatusChanged(mCurrentUltraHDSupport);
                    mDeviceChangedHandler.setLastKnownUltraHdMode(mCurrentUltraHDSupport);
                } else {
                    Log.i(TAG, "Display mode has changed from " + lastKnownHDMIState + " -> " + modeLabel + " with delayed callback");
                    // With no listener attached, the change is recorded as pending instead of
                    // being delivered.
                    mHasPendingChangeToUltraHDSupport = true;
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(VERSION_CODES.M)
    private boolean queryUltraHDMode(Context context, boolean supportedModesOnly) {
        // The name matters only on the reflective branch and in its error log. From API 23 the
        // HDMI service's getAllSupportedModes is called whatever the flag says.
        final String methodName = supportedModesOnly ? "getSupportedModes" : "getAllSupportedModes";
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Display.Mode[] possibleDisplayModes = null;
        boolean isUHD = false;
        // Any lookup or invocation failure on this branch is caught and logged, leaving the result
        // false.
        if (Build.VERSION.SDK_INT < VERSION_CODES.M) {
            try {
                Method getSupportedModes = Display.class.getMethod(methodName);
                getSupportedModes.setAccessible(true);
                Method getPhysicalHeight = Class.forName("android.view.Display$Mode").getMethod("getPhysicalHeight");
                getPhysicalHeight.setAccessible(true);
                // Display.Mode is only reachable through reflection here
                Object[] reflectedModes = (Object[]) getSupportedModes.invoke(display);
                if(reflectedModes != null) {
                    for (Object mode : reflectedModes) {
                        int physicalHeight = (Integer) getPhysicalHeight.invoke(mode);
                        // 2160 is the threshold and the first match ends the loop. For example,
                        // modes of height 1080 then 2160 return true at the second, while only
                        // 1080 and 720 return false.
                        if (physicalHeight >= 2160) {
                            isUHD = true;
                            break;
                        }
                    }
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                Log.e(TAG, methodName + "()" , e);
            }
        } else {
            // From API 23 the mode list comes from the HDMI system service rather than from the
            // Display.
            AmazonHdmiServiceManager hdmiServiceManager = (AmazonHdmiServiceManager) context.getSystemService("AmazonHdmiService");
            possibleDisplayModes = hdmiServiceManager.getAllSupportedModes();
            // A null list leaves isUHD false, the same result as when no mode reaches 2160.
            if(possibleDisplayModes != null) {
                for (Display.Mode mode : possibleDisplayModes) {
                    int physicalHeight = mode.getPhysicalHeight();
                    if (physicalHeight >= 2160) {
                        isUHD = true;
                        break;
                    }
                }
            }
        }
        return isUHD;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(VERSION_CODES.M)
    private boolean isHdcp22Supported(Context context) {
        // The -1 stays when the reflective call fails, which makes the final comparison false.
        int hdcpVersion = -1;
        if (Build.VERSION.SDK_INT < VERSION_CODES.M) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            try {
                Method getCurrentHdcpVersion = Display.class.getMethod("getCurrentHdcpVersion");
                getCurrentHdcpVersion.setAccessible(true);
                hdcpVersion = (Integer) getCurrentHdcpVersion.invoke(display);
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                Log.e(TAG, "getCurrentHdcpVersion()", e);
            }
        } else {
            AmazonHdmiServiceManager hdmiServiceManager = (AmazonHdmiServiceManager) context.getSystemService("AmazonHdmiService");
            hdcpVersion = hdmiServiceManager.getCurrentHdcpVersion();
        }
        // 4 is the HDCP 2.2 version code
        return hdcpVersion == 4;
    }

    /**
     * Returns the same fixed 10 for every device type, with no device lookup.
     */
    public int getPairingTimeout() {
        return 10;
    }
}
