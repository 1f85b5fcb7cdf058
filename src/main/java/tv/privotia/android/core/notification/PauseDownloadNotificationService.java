/*
 * Started service that, for an intent with the PauseNotification action, asks
 * DownloadNotificationManager to show the paused-download notification. Other actions are ignored,
 * binding returns null, and START_NOT_STICKY keeps Android from restarting it once killed.
 */
package tv.privotia.android.core.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import tv.privotia.android.gui.notification.DownloadNotificationManager;

public class PauseDownloadNotificationService extends Service {
  public static final String PAUSE_NOTIFICATION = "PauseNotification";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (PAUSE_NOTIFICATION.equals(intent.getAction())) {
      DownloadNotificationManager.getInstance().setPauseDownloadingNotification();
    }

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
