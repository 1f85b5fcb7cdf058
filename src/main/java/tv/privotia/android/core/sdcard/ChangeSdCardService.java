/*
 * IntentService that moves a directory tree from a source path to a destination path, both given
 * as extras, while running in the foreground with a progress notification. onHandleIntent
 * publishes itself and a CopyInfo in static fields that buildNotifiaction reads, so
 * buildNotifiaction does nothing once these are null. The steps are: show a preparing
 * notification, stop downloads, count the file sizes, copy, verify, then delete the originals or
 * report the failure through ChangeSdCard.
 */
package tv.privotia.android.core.sdcard;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.util.ChangeSdCard;

/**
 * moves all files from one directory to another.
 * The whole copy process is shown as a foreground notification.
 */
public class ChangeSdCardService extends IntentService {

  public static final int ONGOING_NOTIFICATION_ID = 999999;
  public static ChangeSdCardService sInstance;
  public static FileSystemController.CopyInfo sInfo;
  /**
   * Time of the last progress update, used to throttle updates to one every 2 s.
   */
  public static long sLastUpdate;

  public static final String DESTINATION = "destination"; //$NON-NLS-1$
  public static final String SOURCE = "source"; //$NON-NLS-1$
  public static final String TO_SD_CARD = "toSdCard"; //$NON-NLS-1$

  /**
   * Builds up a notification to show the copy process on the notification bar.
   *
   */
  public static boolean buildNotifiaction(long copiedSize, boolean toSdCard) {
    // Returns true only when a notification was built and posted; with no running instance, or
    // inside the throttle window, it returns false.
    if (sInstance != null) {
      Intent notificationIntent = new Intent(sInstance, AppConfiguration.getInstance().getProgramActivityClass());

      PendingIntent pendingIntent = PendingIntent.getActivity(sInstance, 0, notificationIntent, 0);
      Notification notification = null;
      Notification.Builder noti = new Notification.Builder(sInstance);
      if (toSdCard) {
        noti.setContentTitle(sInstance.getText(R.string.foregroundNotificationToSdCardTitle));
      } else {
        noti.setContentTitle(sInstance.getText(R.string.foregroundNotificationFromSdCardTitle));
      }
      noti.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_stat_notification_downloading);
      // A null sInfo means sizes are not counted yet; this preparing state is shown without
      // throttling.
      if (sInfo == null) {
        // preparing
        noti.setContentText(sInstance.getText(R.string.foregroundNotificationPrepareText)).setTicker(sInstance.getText(R.string.foregroundNotificationPrepareTicker));
        notification = noti.build();
      } else {
        // update notification
        // Copying
        if (System.currentTimeMillis() - sLastUpdate > 2000) {
          // Calls within 2000 ms of the last update leave notification null, so startForeground is
          // skipped and false is returned.
          sLastUpdate = System.currentTimeMillis();
          // Copied bytes above the total, or a total of 0, show the deleting text, which also
          // avoids a division by zero below.
          if ((copiedSize > sInfo.filesSize) || (sInfo.filesSize == 0)) {
            // no additional info about copying yet. delete operation in
            // progress
            noti.setContentText(sInstance.getText(R.string.foregroundNotificationDeletingText)).setTicker(sInstance.getText(R.string.foregroundNotificationDeletingText));
            notification = noti.build();
          } else {
            // Integer division rounds down, e.g. 30 MB of 120 MB gives 25%.
            String progress = Long.toString(copiedSize * 100 / sInfo.filesSize) + "%"; //$NON-NLS-1$

            noti.setContentText(progress + " " + sInstance.getText(R.string.foregroundNotificationMovingText)).setTicker(progress);
            notification = noti.build();
          }
        }
      }
      if (notification != null) {
        // Reusing the same id replaces the shown notification instead of adding a new one.
        sInstance.startForeground(ONGOING_NOTIFICATION_ID, notification);
        return true;
      }
    }
    return false;
  }

  public ChangeSdCardService() {
    super("ChangeSdCardService"); //$NON-NLS-1$
  }

  @Override
  public void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    // Gets data from the incoming Intent
    String destination = intent.getStringExtra(DESTINATION);
    String source = intent.getStringExtra(SOURCE);
    boolean toSdCard = intent.getBooleanExtra(TO_SD_CARD, false);
    // Without both paths it returns before any static state is touched.
    if ((destination == null) || (source == null)) {
      return;
    }
    sInstance = this;
    // Clearing sInfo makes the first notification show the preparing text.
    sInfo = null;
    buildNotifiaction(0, toSdCard);
    // stop downloads before copying
    DownloadController.getDownloadController().stopDownload();

    sInfo = new FileSystemController.CopyInfo();

    // count files size
    File f = new File(source);
    // Fills sInfo.filesSize, which is passed to the copy as the total and used for the progress
    // percentage.
    FileSystemController.countFilesToCopy(f, sInfo);
    // start copy process
    File src = new File(source);
    File dst = new File(destination);
    try {
      FileSystemController.copyFiles(src, dst, 0, sInfo.filesSize, toSdCard);

      // Originals are deleted only when checkCopy confirms the copy; otherwise, and on an
      // IOException, onCopyProcessFailed is called.
      if (FileSystemController.checkCopy(src, dst)) {
        // all files were moved. delete origins
        ChangeSdCard.deleteOldFiles(src);
      } else {
        // copyprocess has failed
        ChangeSdCard.onCopyProcessFailed();
      }

    } catch (IOException e) {
      ChangeSdCard.onCopyProcessFailed();
    }

    // Clearing the statics makes later buildNotifiaction calls return false.
    sInstance = null;
    sInfo = null;
  }
}
