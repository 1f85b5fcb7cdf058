/*
 * Started service with two uses: a StopDownload intent stops the download through
 * DownloadController if one is running, and any other intent opens the program activity named by
 * AppConfiguration. Binding returns null, and START_NOT_STICKY means Android does not restart it.
 */
package tv.privotia.android.core.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.controller.DownloadController;

public class StopDownloadService extends Service {
  public static final String STOP_DOWNLOAD = "StopDownload";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (STOP_DOWNLOAD.equals(intent.getAction())) {
      if (DownloadController.getDownloadController().isDownloading()) {
        DownloadController.getDownloadController().stopDownload();
      }
    } else {
      // NEW_TASK is required to start an activity from a service context; CLEAR_TOP brings an
      // existing instance of that activity forward and closes any activities above it.
      Intent i =
          new Intent(this, AppConfiguration.getInstance().getProgramActivityClass())
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      StopDownloadService.this.startActivity(i);
    }

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
