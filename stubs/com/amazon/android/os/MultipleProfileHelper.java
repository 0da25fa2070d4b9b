/*
 * Stand-in for the TV platform's com.amazon.android.os.MultipleProfileHelper (device platform, not
 * served by any registry): the foreground profile is the user this process runs as.
 */
package com.amazon.android.os;

import android.os.Process;

public final class MultipleProfileHelper {
    /** User id of the device owner, Android's system user. */
    public static final int DEVICE_OWNER_ID = 0;

    private MultipleProfileHelper() {
    }

    public static int getForegroundProfileId() {
        return Process.myUserHandle().getIdentifier();
    }
}
