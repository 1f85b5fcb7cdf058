/*
 * Reacts to system broadcasts for locale, Wi-Fi, supplicant connection, battery and HDMI changes,
 * and turns them into download starts, hotspot checks, low-battery errors or a stored HDMI state.
 * setUp registers the instance for these actions, and onReceive then branches on the action
 * string. Downloads start through JobController on API 26 and above and through DownloadService
 * below that. Wi-Fi events share a static counter, guarded by a lock, so that only the last event
 * of a burst runs the hotspot check.
 */
package tv.privotia.android.core.receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.JobController;
import tv.privotia.android.gui.App;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.AppState;
import tv.privotia.android.util.DebugHelper;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.download.DownloadService;
import tv.privotia.android.util.error.ErrorHandler;

public class PrivotiaBroadcastReceiver extends BroadcastReceiver {

  public static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED"; //$NON-NLS-1$
  public static final String EXTRA_HDMI_PLUGGED_STATE = "state"; //$NON-NLS-1$

  public Application app;
  public static final Object NETWORK_STATE_CHANGED_THREAD_LOCK = new Object();
  /**
   * Counts the Wi-Fi threads that are still waiting; the threads change it only while holding
   * NETWORK_STATE_CHANGED_THREAD_LOCK.
   */
  public static int networkStateChangedThreadCount = 0;


  public PrivotiaBroadcastReceiver(Application app) {
    this.app = app;
  }

  @Override
  /**
   * handles needed broadcasts for the privotia App.
   */
  public void onReceive(final Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
      // Background service starts are restricted from API 26 on, so there the download is
      // scheduled as a job with delay 0; older versions start DownloadService directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        JobController.getInstance().scheduleDownload(context, 0);
      } else {
        context.startService(new Intent(app, DownloadService.class));
      }
      AppConfiguration.getInstance().onLanguageChanged();
    } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals("android.net.wifi.STATE_CHANGE")) { 
      Util.setWifiChanged();
      // Debounce: each Wi-Fi event starts a thread that raises the counter, sleeps 10 s and then
      // lowers it; only the thread that brings it back to 0 checks the hotspot status. Example:
      // three events 1 s apart raise the count to 3, the first two wakers lower it to 2 and 1 and
      // do nothing, and the third lowers it to 0 and runs the check once.
      Thread t = new Thread("START_NETWORK_STATE_CHANGED_ACTION") { //$NON-NLS-1$

        @Override
        public void run() {
          try {
            synchronized (NETWORK_STATE_CHANGED_THREAD_LOCK) {
              networkStateChangedThreadCount++;
            }
            if (AppInfoController.IS_DEBUG) {
              DebugHelper.log("HotsplotsCheck onReceice", "networkStateChangedThreadCount: " + networkStateChangedThreadCount);
            }
            //wait
            sleep(10 * 1000);
          } catch (InterruptedException e) {
            //do nothing
          }
          // An interrupted sleep also reaches this block, so every increment is still matched by a
          // decrement.
          synchronized(NETWORK_STATE_CHANGED_THREAD_LOCK) {
            networkStateChangedThreadCount--;
            if(networkStateChangedThreadCount == 0) {
              if (AppInfoController.IS_DEBUG) {
                DebugHelper.log("HotsplotsCheck onReceice", "checkHotsplotsStatus");
              }
              if(Util.isWifiActiveCheck()) {
                HotsplotsHelper.getInstance().checkHotsplotsStatus();
              }
            }
            // Clamps the counter so it never stays below zero.
            if(networkStateChangedThreadCount < 0) {
              networkStateChangedThreadCount = 0;
            }
          }
        }

      };
      t.start();

    } else if (action.equals("android.net.wifi.supplicant.CONNECTION_CHANGE")) {  //$NON-NLS-1$ 
      if (intent.getBooleanExtra("connected", false)) {  //$NON-NLS-1$
        // The thread waits 5 s after the supplicant reports a connection before it starts a
        // download; it is only started if the condition below holds.
        Thread t = new Thread("START_DL_ON_WIFI_CONNECTED") { //$NON-NLS-1$

          @Override
          public void run() {
            try {
              //wait
              sleep(5 * 1000);
            } catch (InterruptedException e) {
              //do nothing
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              JobController.getInstance().scheduleDownload(context, 0);
            } else {
              context.startService(new Intent(app, DownloadService.class));
            }
          }

        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // always try to start the download if it is outdated or an error occurred on the last update
        if (System.currentTimeMillis() - Cache.getProps().getLastUpdateTime() > 10800000L ||
            Cache.getProps().getErrorType() != -2 ||
            (DownloadController.getDownloadController().isDownloading() && ((DeviceInfoController.isBatteryLevelOK() || App.isBatteryCharging()) && prefs.getBoolean("DownloadAtStart", false)))) { //$NON-NLS-1$
          // A download is started when the last update is more than 10800000 ms (3 h) old, when
          // the stored error type is not -2, or when a download is already running while the
          // battery is OK or charging and DownloadAtStart is on. A running download is stopped
          // first so that the delayed thread starts a new one.
          if (DownloadController.getDownloadController().isDownloading()) {
            DownloadController.getDownloadController().stopDownload();
          }
          t.start();
        }

      }
    } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
      // Missing extras default to -1, which leaves percentage at -1 and skips the low-battery
      // check.
      int currLevel = intent.getIntExtra("level", -1); //$NON-NLS-1$
      int scale = intent.getIntExtra("scale", -1); //$NON-NLS-1$
      int state = intent.getIntExtra("status", -1); //$NON-NLS-1$
      int percentage = -1;
      if (currLevel >= 0 && scale > 0) {
        // Integer percentage, e.g. level 45 on scale 200 gives 4500 / 200 = 22.
        percentage = (currLevel * 100) / scale;
      }
      switch (state) {
        case BatteryManager.BATTERY_STATUS_CHARGING: //battery charging
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
          // Acts only on the first charging broadcast with DownloadAtStart on. The flag set here
          // is cleared only by the not-charging and discharging cases, so repeated charging
          // broadcasts do not restart downloads.
          if (!App.isBatteryCharging() && prefs.getBoolean("DownloadAtStart", false)) { //$NON-NLS-1$
            App.setBatteryCharging(true);
            if (!DownloadController.getDownloadController().isDownloading()) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobController.getInstance().scheduleDownload(context, 0);
              } else {
                context.startService(new Intent(app, DownloadService.class));
              }
            }
          }
          break;
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING: //battery not charging
        case BatteryManager.BATTERY_STATUS_DISCHARGING: //battery discharging
          App.setBatteryLevel(percentage);
          App.setBatteryCharging(false);
          SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(app);
          // The error is raised only when the level is known, not ignored, at or below MinBatterie
          // (default 50) and a download is running. Example: 30 % with the default gives error
          // code 4.
          if (percentage >= 0 && !AppState.isBatteryLevelIgnore() && percentage <= prefs2.getInt("MinBatterie", 50)) { //$NON-NLS-1$
            if (DownloadController.getDownloadController().isDownloading()) {
              ErrorHandler.getInstance().handleError(
                  new tv.privotia.android.util.error.Error(4, context.getResources().getString(R.string.failure_battery_low),
                      context.getResources().getString(R.string.error_tracking_txt_battery_low) + DeviceInfoController.getMinBatteryLeft(), null));
            }
          }
          break;
      }
    } else if (action.equals(ACTION_HDMI_PLUGGED)) {
      // Both branches store the plug state in the cache properties and push it out through
      // updateAppValues.
      boolean plugged = intent.getBooleanExtra(EXTRA_HDMI_PLUGGED_STATE, false);
      if(plugged) {
        Cache.getProps().setHdmiConnected(true);
        Cache.updateAppValues();
      } else {
        Cache.getProps().setHdmiConnected(false);
        Cache.updateAppValues();
      }

    }
  }

  public void setUp(Context context) {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_LOCALE_CHANGED);
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");    //$NON-NLS-1$
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    filter.addAction("android.net.wifi.STATE_CHANGE");
    // The HDMI action is added only when InstantAppHelper reports the feature as supported.
    if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.BroadcastReceiverHdmiPlugged)) {
      filter.addAction(ACTION_HDMI_PLUGGED);
    }

    context.registerReceiver(this, filter);
  }
}
