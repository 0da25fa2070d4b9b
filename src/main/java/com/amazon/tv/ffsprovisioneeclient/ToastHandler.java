/*
 * A lazily created singleton that shows short toasts only when the system property
 * ffs.provisionee.showToast is true, posting each one to the main thread.
 */
package com.amazon.tv.ffsprovisioneeclient;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.amazon.tv.sysappsinternal.SystemPropertyUtil;

import lombok.NonNull;

public class ToastHandler {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance, so at most one is created.
     */
    private static volatile ToastHandler sInstance = null;

    public static ToastHandler getInstance() {
        if (sInstance == null) {
            synchronized (ToastHandler.class) {
                if (sInstance == null) {
                    sInstance = new ToastHandler();
                }
            }
        }
        return sInstance;
    }

    public void showToast(@NonNull final String msg) {
        boolean showToast =
                SystemPropertyUtil.getBooleanProperty("ffs.provisionee.showToast", false);
        // If the property is missing it is read as false, so nothing is shown by default.
        if (!showToast) {
            return;
        }

        // Posting to the main looper lets callers on any thread request a toast, because Toast has
        // to be shown from a looper thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FFSClientApplication.getInstance().getApplicationContext(),
                        msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
