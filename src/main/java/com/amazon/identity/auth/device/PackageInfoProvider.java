/*
 * Finds the package behind the calling process by asking the package manager which packages share
 * its uid, and wraps the first one in a PackageRecord.
 */
package com.amazon.identity.auth.device;

import android.content.Context;
import android.os.Process;

/**
 * Looks up packages through the package manager.
 */
public final class PackageInfoProvider {
    private PackageInfoProvider() {
    }

    /**
     * Finds the package that owns this process's uid (with a shared uid it may differ from the
     * context's own package), or null when the package manager names none.
     */
    public static PackageRecord findPackageRecord(Context context) {
        String[] packages = context.getPackageManager().getPackagesForUid(Process.myUid());
        // Null and empty both mean no package, so callers must handle a null record.
        if (packages == null || packages.length == 0) {
            return null;
        }
        return new PackageRecord(packages[0]);
    }
}
