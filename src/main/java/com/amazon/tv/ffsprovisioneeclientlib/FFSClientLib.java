package com.amazon.tv.ffsprovisioneeclientlib;

import android.content.Context;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.MetricsReporter;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.IProvisioningController;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningController;

import lombok.NonNull;

/**
 * Application interface to the FFS client library. Provides access to the public
 * API of the library for applications avoiding implementation details.
 */
public final class FFSClientLib {

    private static final String TAG = Utils.getSafeTag(FFSClientLib.class.getSimpleName());

    /**
     * volatile is required so that the double-checked locking in getInstance publishes a fully
     * built instance.
     */
    private static volatile FFSClientLib sInstance;

    private IProvisioningController mIProvisioningController;
    private IMetricsReporter mMetricsReporter;

    private FFSClientLib(){}

    public static FFSClientLib getInstance() {
        if (sInstance == null) {
            synchronized (FFSClientLib.class) {
                if (sInstance == null) {
                    sInstance = new FFSClientLib();
                }
            }
        }
        return sInstance;
    }

    /**
     * Initializes the FFS client library
     * @param context Android context of calling application
     */
    public void initializeFFSClientLib(@NonNull final Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        Log.i(TAG,"FFS Client library initialized");
        mMetricsReporter = MetricsReporter.getInstance(context);
        mIProvisioningController = new ProvisioningController(context);
    }

    /**
     * Gets an instance of the provisioning controller
     * @return the provisioning controller
     * @throws IllegalStateException if the library has not been initialized yet
     */
    public IProvisioningController getProvisioningController() {
        // Used before initializeFFSClientLib, this throws rather than returning null.
        if(null == mIProvisioningController) {
            throw new IllegalStateException( "FFSClientLib not initialized" );
        }
        return mIProvisioningController;
    }

    /**
     * Gets the metrics reporter
     * @return the metrics reporter
     */
    public IMetricsReporter getMetricsReporter() {
        // Unlike the controller, this returns null before initialization.
        return mMetricsReporter;
    }
}
