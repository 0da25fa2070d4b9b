/*
 * Holds one package name, fixed at construction; only code in this package can create it.
 */
package com.amazon.identity.auth.device;

/**
 * An installed package, as found by {@link PackageInfoProvider}.
 */
public final class PackageRecord {
    public final String mPackageName;

    PackageRecord(String packageName) {
        mPackageName = packageName;
    }
}
