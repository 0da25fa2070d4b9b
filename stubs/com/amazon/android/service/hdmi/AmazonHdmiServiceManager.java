/*
 * Stand-in for the TV platform's HDMI service manager (device platform). Off the device the
 * "AmazonHdmiService" system service does not exist, so nothing hands out an instance; this
 * plain class reports no modes and no HDCP.
 */
package com.amazon.android.service.hdmi;

import android.view.Display;

public class AmazonHdmiServiceManager {
    public Display.Mode[] getAllSupportedModes() {
        return new Display.Mode[0];
    }

    public int getCurrentHdcpVersion() {
        return 0;
    }
}
