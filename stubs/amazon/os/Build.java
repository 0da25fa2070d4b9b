/*
 * Stand-in for the TV platform's amazon.os.Build (device platform, not served by any registry).
 * Its values mirror android.os.Build; VERSION.DEVICE_TYPE_ID is the device type id of this device,
 * taken from the system property "amazon.os.deviceTypeId" (default A2LWARUGJLBYEW) and settable by
 * runs and tests.
 */
package amazon.os;

public final class Build {
    public static String MANUFACTURER = android.os.Build.MANUFACTURER;
    public static String MODEL = android.os.Build.MODEL;
    @SuppressWarnings("deprecation")
    public static String SERIAL = android.os.Build.SERIAL;
    public static String HARDWARE = android.os.Build.HARDWARE;
    public static String ID = android.os.Build.ID;
    public static String TYPE = android.os.Build.TYPE;

    private Build() {
    }

    public static final class VERSION {
        public static String RELEASE = android.os.Build.VERSION.RELEASE;
        public static String INCREMENTAL = android.os.Build.VERSION.INCREMENTAL;
        public static int SDK_INT = android.os.Build.VERSION.SDK_INT;
        /** The platform's serial of its software version. */
        public static String SERIAL = android.os.Build.VERSION.INCREMENTAL;
        public static String DEVICE_TYPE_ID = System.getProperty("amazon.os.deviceTypeId", "A2LWARUGJLBYEW");

        private VERSION() {
        }
    }
}
