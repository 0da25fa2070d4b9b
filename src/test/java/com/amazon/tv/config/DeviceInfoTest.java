/*
 * Checks how DeviceInfo derives its device type, encrypted device type id and low-memory and
 * low-performance flags from the platform Build values. Each test rebuilds the singleton through
 * onModel after setting Build.MODEL. setUp saves MODEL and SDK_INT, and tearDown restores them and
 * clears the singleton, since all three are static and outlive a test.
 */
package com.amazon.tv.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.os.Build;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoTest {

    private String mModel;
    private int mSdkInt;

    @Before
    public void setUp() {
        mModel = Build.MODEL;
        mSdkInt = Build.VERSION.SDK_INT;
    }

    @After
    public void tearDown() {
        Build.MODEL = mModel;
        Build.VERSION.SDK_INT = mSdkInt;
        ReflectionHelpers.setStaticField(DeviceInfo.class, "sInstance", null);
    }

    /** Creates the instance as LauncherLibrary.init does, on a device of this model. */
    private static DeviceInfo onModel(String model) {
        Build.MODEL = model;
        // Cleared first so the new instance is built from the model just set.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "sInstance", null);
        DeviceInfo.createInstance(ApplicationProvider.getApplicationContext(), false);
        return DeviceInfo.getInstance();
    }

    @Test
    public void deviceTypeAndEncryptedDeviceTypeIdForModel() {
        DeviceInfo deviceInfo = onModel("AFTS");
        assertEquals(DeviceInfo.DeviceType.SLOANE, deviceInfo.getDeviceType());
        // The same instance answers differently as SDK_INT changes, so the id is chosen at call
        // time: at 22 a fixed value for this model, at 35 the platform's DEVICE_TYPE_ID.
        Build.VERSION.SDK_INT = 22;
        assertEquals("A12GXV8XMS007S", deviceInfo.getEncryptedDeviceTypeId());
        Build.VERSION.SDK_INT = 35;
        assertEquals(Build.VERSION.DEVICE_TYPE_ID, deviceInfo.getEncryptedDeviceTypeId());

        // An unrecognised model falls back to BUELLER.
        assertEquals(DeviceInfo.DeviceType.BUELLER, onModel("UNKNOWN").getDeviceType());
    }

    @Test
    public void lowMemoryAndLowPerformanceLookups() {
        // The two models show that each flag can be set without the other.
        DeviceInfo needle = onModel("AFTN");
        assertTrue(needle.isLowPerformance());
        assertFalse(needle.isLowMemory());

        DeviceInfo lowMemoryOnly = onModel("AFTBU001");
        assertTrue(lowMemoryOnly.isLowMemory());
        assertFalse(lowMemoryOnly.isLowPerformance());
    }
}
