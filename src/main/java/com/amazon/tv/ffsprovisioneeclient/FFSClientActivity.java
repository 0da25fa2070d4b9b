/*
 * A bare activity that only logs its creation and defers everything else to the platform Activity.
 */
package com.amazon.tv.ffsprovisioneeclient;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class FFSClientActivity extends Activity {
    private static final String TAG = Utils.getSafeTag(FFSClientActivity.class.getSimpleName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "FFSClientActivity is created.");
        super.onCreate(savedInstanceState);
    }
}
