/*
 * Reacts to unified network broadcasts by building a network info object from each one, counting
 * it as a metric, and acting only when the network helper reports that distress beaconing should
 * start or stop. A Wi-Fi disconnect sends the same intent on to the password sync service, as a
 * foreground service on Android O and later. A Wi-Fi connect schedules the stop password sync job
 * with the network info as a bundle, but only while a provisioning session is active.
 */
package com.amazon.tv.ffsprovisioneeclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclient.FFSClientApplication;
import com.amazon.tv.ffsprovisioneeclient.Utils;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJob;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJobScheduler;
import com.amazon.tv.ffsprovisioneeclient.network.INetworkHelper;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkHelper;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkInfo;
import com.amazon.tv.ffsprovisioneeclient.network.UCINEvent;
import com.amazon.tv.ffsprovisioneeclient.service.StartPasswordSyncService;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;

/**
 * Broadcast receiver for receiving network disconnected events and
 * to receive network connected events to determine when to stop
 * the beaconing process in distress mode.
 */
public class NetworkEventReceiver extends BroadcastReceiver {
  private static final String TAG = Utils.getSafeTag(NetworkEventReceiver.class.getSimpleName());

  /**
   * Null until onReceive assigns it from the application, so handleNetworkEvent depends on
   * onReceive having run first on this instance.
   */
  private IMetricsReporter mMetricsReporter;

  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent == null) {
      Log.e(TAG, "Received null intent");
      return;
    }

    final String action = intent.getAction();

    if (action == null) {
      Log.e(TAG, "Intent action is null");
      return;
    }

    mMetricsReporter = FFSClientApplication.getInstance().getMetricsReporter();
    INetworkHelper networkHelper = NetworkHelper.getInstance();
    switch (action) {
      case "amazon.net.UNIFIED_NETWORK":
        // The reason extra is only logged; when it is absent, the no-reason identifier's value is
        // printed instead.
        Log.i(TAG, "Received network event : " + intent.getIntExtra("reason", UCINEvent.NO_REASON_IDENTIFIER.getEvent()));
        NetworkInfo networkInfo = networkHelper.buildNetworkInfo(intent);

        mMetricsReporter.logCounterMetric(TAG, "network_event_received");

        // Either condition is enough; handleNetworkEvent then picks the action from the Wi-Fi
        // state alone.
        if (networkHelper.shouldBeaconInDistressMode(context, networkInfo) ||
            networkHelper.shouldStopBeaconInDistressMode(context, networkInfo)) {
          handleNetworkEvent(context, intent, networkInfo, new FFSJobScheduler());
        }
        break;
      default:
        Log.e(TAG, "Unhandled intent received. Returning...");
    }
  }

  /* package private */
  void handleNetworkEvent(Context context, Intent intent, NetworkInfo networkInfo, FFSJobScheduler jobScheduler) {
    INetworkHelper networkHelper = NetworkHelper.getInstance();
    if (networkHelper.isWiFiDisconnected(networkInfo)) {
      mMetricsReporter.logCounterMetric(TAG, "network_disconnected_event");
      // Reusing the received intent keeps its extras, so the service gets the same network data
      // the broadcast carried.
      intent.setClass(context, StartPasswordSyncService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } else if (networkHelper.isWiFiConnected(networkInfo)) {
      mMetricsReporter.logCounterMetric(TAG, "network_connected_event");
      if (FFSClientApplication.getInstance().getProvisioningController().isProvisioningSessionActive()) {
        jobScheduler.scheduleJob(context, FFSJob.STOP_PASSWORD_SYNC_JOB, networkHelper.buildNetworkInfoBundle(networkInfo), false);
      }
    } else {
      Log.e(TAG, "Received invalid intent. Ignoring " + intent + " " + intent.getExtras());
    }
  }
}
