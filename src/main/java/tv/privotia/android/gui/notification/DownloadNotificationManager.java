/*
 * Posts and removes the app's system notifications for download progress, the newest clip and
 * audio playback. One shared instance is built when the class loads. It sets itself up only when
 * the instant-app notification feature is supported, so mNotificationManager can stay null and
 * several methods check for that. Download callbacks drive a progress notification:
 * onBytesTransfered creates or throttles it, and onDownloadStop removes it and may post a
 * new-content notification. Audio playback goes through ShowAudioPlayingTask, which loads the
 * artwork on a background thread and then puts the service in the foreground.
 */
package tv.privotia.android.gui.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.api.player.audio.AudioService;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.api.util.SlotHelper;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.core.notification.PauseDownloadNotificationService;
import tv.privotia.android.core.notification.SlotOpenedService;
import tv.privotia.android.core.notification.StopDownloadService;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.slot.ClipData;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.PreferenceManager;

public class DownloadNotificationManager implements PlaylistCallback {

    /**
     * Channel ids are used both to create the channels on API 26+ and to build each notification.
     * A notification whose channel id matches no created channel is not shown on those versions.
     */
    public static final String NotificationChannelNewContentId = "tv.privotia.android.notification.channel.new_content";
    public static final String NotificationChannelInfoId = "tv.privotia.android.notification.channel.info";
    public static final String NotificationChannelDownloadingId = "tv.privotia.android.notification.channel.downloading";
    public static final String NotificationChannelPlayAudioId = "tv.privotia.android.notification.channel.play_audio";

    /**
     * The fixed ids are negative. Notification ids for new content come from parsing numeric slot
     * ids. DEFAULT_NOTICATION_ID is also the fallback for a slot id that does not parse.
     */
    public static final int DEFAULT_NOTICATION_ID = -2;
    public static final int START_DOWNLOAD_NOTICATION_ID = -1;
    public static final int PLAYING_AUDIO_NOTICATION_ID = -3;

    /**
     * The instance is created eagerly in the static initializer, so App.getInstance() must already
     * be usable the first time this class is touched.
     */
    public static final DownloadNotificationManager instance = new DownloadNotificationManager();
    /**
     * Holds the time in milliseconds when the downloading notification was last paused. Zero means
     * it was never paused, so the one-hour check in isShowDownloadingNotification passes at once.
     */
    public static long sPauseDownloadingNotification = 0;

    public static DownloadNotificationManager getInstance() {
        return instance;
    }

    public NotificationManager mNotificationManager;

    /**
     * Holds the time of the last progress-text refresh. onBytesTransfered compares against it to
     * post at most one update every two seconds.
     */
    public long mLastDownloadingUpdate;
    /**
     * Set by showStartDownload and cleared on hide or stop. It decides whether the next progress
     * callback creates the notification or only updates its text.
     */
    public boolean mShowingDownloadingNotofication = false;
    /**
     * The builder is kept so updateDownloadingNotification can change only the text and re-post
     * under the same id.
     */
    public NotificationCompat.Builder mDownloadingNotificationBuilder;

    /**
     * When the feature is unsupported, no channels are created and no download callback is
     * registered. The manager field then stays null.
     */
    public DownloadNotificationManager() {
        if (InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.InAppNotification)) {
            mNotificationManager = (NotificationManager) App.getInstance().getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            initChannels();
            DownloadController.getDownloadController().addCallback(this);
        }
    }

    /**
     * The request code is the current time truncated to int. This gives each call its own
     * PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the SlotId extra held by an earlier
     * notification.
     */
    private PendingIntent getMarkSlotOpenedPendingIntent(final Context context, Clip clip) {
        Intent SlotOpenedServiceIntent = new Intent(context, SlotOpenedService.class);
        SlotOpenedServiceIntent.setAction("SlotOpened");
        SlotOpenedServiceIntent.putExtra("SlotId", clip.getSlotId());
        return PendingIntent.getService(context, (int) Calendar.getInstance().getTimeInMillis(), SlotOpenedServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Turns a slot id into a notification id. For example, "42" gives 42 and "abc" gives
     * DEFAULT_NOTICATION_ID (-2), because the NumberFormatException is swallowed.
     */
    private int getNotificationIdFromSlotId(String slotId) {
        int notificatonId = DEFAULT_NOTICATION_ID;
        try {
            notificatonId = Integer.parseInt(slotId);
        } catch (NumberFormatException nfe) {
        }
        return notificatonId;
    }

    /**
     * Adds the parent stack of the program activity, so Back from the opened screen moves through
     * its declared parents instead of leaving the app.
     */
    private PendingIntent getOpenPorgramPendingIntent(final Context context) {
        Intent openSlotIntent = new Intent(context, AppConfiguration.getInstance().getProgramActivityClass());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(AppConfiguration.getInstance().getProgramActivityClass());
        stackBuilder.addNextIntent(openSlotIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * NEW_TASK together with CLEAR_TASK makes the settings deep link start in a fresh task, with
     * the program activity's parent stack placed under it.
     */
    private PendingIntent getOpenSettingPendingIntent(final Context context) {
        Intent openSlotIntent = DeepLinkManager.buildOpenSettingDataSync(context);
        openSlotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(AppConfiguration.getInstance().getProgramActivityClass());
        stackBuilder.addNextIntent(openSlotIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This method is static so the static nested ShowAudioPlayingTask can call it without an outer
     * instance.
     */
    public static PendingIntent getOpenSlotPendingIntent(final Context context, String mSlodId) {
        Intent openSlotIntent = DeepLinkManager.buildOpenSlotIntent(context, mSlodId, null, true);
        openSlotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(AppConfiguration.getInstance().getSlotActivityClass());
        stackBuilder.addNextIntent(openSlotIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Used in showStartDownload as the delete intent of the downloading notification. It fires
     * when the user dismisses that notification.
     */
    private PendingIntent getPauseDownloadingNotificationPendingIntent(Context context) {
        Intent StopDownloadServiceIntent = new Intent(context, PauseDownloadNotificationService.class);
        StopDownloadServiceIntent.setAction("PauseNotification");
        return PendingIntent.getService(context, (int) Calendar.getInstance().getTimeInMillis(), StopDownloadServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPlayClipPendingIntent(final Context context, Clip clip) {
        Intent openSlotIntent = DeepLinkManager.buildOpenSlotIntent(context, clip.getSlotId(), clip.getClipId(), true);
        openSlotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(AppConfiguration.getInstance().getSlotActivityClass());
        stackBuilder.addNextIntent(openSlotIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getStopDownloadPendingIntent(Context context) {
        Intent StopDownloadServiceIntent = new Intent(context, StopDownloadService.class);
        StopDownloadServiceIntent.setAction("StopDownload");
        return PendingIntent.getService(context, (int) Calendar.getInstance().getTimeInMillis(), StopDownloadServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This method is static so ShowAudioPlayingTask can use it. It sends the "StopAudio" action to
     * AudioService through the notification's stop button.
     */
    public static PendingIntent getStopPlayingPendingIntent(Context context) {
        Intent audioServiceIntent = new Intent(context, AudioService.class);
        audioServiceIntent.setAction("StopAudio");
        return PendingIntent.getService(context, (int) Calendar.getInstance().getTimeInMillis(), audioServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Notification channels exist only from API 26. The early return keeps older devices from
     * running initChannels_O, which uses NotificationChannel.
     */
    private void initChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        initChannels_O();
    }

    /**
     * Creates all four channels with low importance. Calling createNotificationChannel again with
     * an existing id does not reset the importance the user has chosen, so running this on every
     * start is harmless.
     */
    private void initChannels_O() {
        Context context = App.getInstance().getApplicationContext();

        // New content
        NotificationChannel newContentNotificationChannel = new NotificationChannel(NotificationChannelNewContentId,
                context.getString(R.string.NotificationChannelNewContentTitle), NotificationManager.IMPORTANCE_LOW);
        newContentNotificationChannel.setDescription(context.getString(R.string.NotificationChannelNewContentDesc));
        mNotificationManager.createNotificationChannel(newContentNotificationChannel);

        // Info
        NotificationChannel infoNotificationChannel = new NotificationChannel(NotificationChannelInfoId,
                context.getString(R.string.NotificationChannelInfoTitle), NotificationManager.IMPORTANCE_LOW);
        infoNotificationChannel.setDescription(context.getString(R.string.NotificationChannelInfoDesc));
        mNotificationManager.createNotificationChannel(infoNotificationChannel);

        // Downloading
        NotificationChannel downloadingNotificationChannel = new NotificationChannel(NotificationChannelDownloadingId,
                context.getString(R.string.NotificationChannelDownloadingTitle), NotificationManager.IMPORTANCE_LOW);
        downloadingNotificationChannel.setDescription(context.getString(R.string.NotificationChannelDownloadingDesc));
        mNotificationManager.createNotificationChannel(downloadingNotificationChannel);

        // Play audio
        NotificationChannel playAudioChanel = new NotificationChannel(NotificationChannelPlayAudioId,
                context.getString(R.string.NotificationChannelPlayAudioTitle), NotificationManager.IMPORTANCE_LOW);
        playAudioChanel.setDescription(context.getString(R.string.NotificationChannelPlayAudioDesc));
        mNotificationManager.createNotificationChannel(playAudioChanel);
    }


    /**
     * Both conditions must hold: the preference allows it, and more than 3,600,000 ms (one hour)
     * have passed since the last pause. If paused at T, it returns false at T+30 min and true at
     * T+61 min.
     */
    private boolean isShowDownloadingNotification() {
        return PreferenceManager.isShowDownloadingNotification() && (System.currentTimeMillis() - sPauseDownloadingNotification) > (60 * 60 * 1000);
    }

    /**
     * Returns without posting if Firebase is not used, if notifications are turned off, or if
     * there is no newest clip.
     */
    private void showNewContent() {
        if (!AppConfiguration.getInstance().isUseFirebase()) {
            return;
        }
        final Context context = App.getInstance().getApplicationContext();
        if (!PreferenceManager.isShowNotification()) {
            return;
        }
        final Clip clip = RemoteDataProgram.getInstance().getNewestClip(context);
        if (clip == null) {
            return;
        }
        ClipData clipData = new ClipData(clip);
        String largeIconRef = clipData.getImageUrl();
        String smallIconRef = SlotHelper.getPreviewref(clip.getSlot());
        // The big picture prefers the clip image and falls back to the slot preview. If
        // getImageUrl() returns null, both icons load from the preview reference.
        String maxIconRef = (largeIconRef == null) ? smallIconRef : largeIconRef;

        Bitmap maxIcon = AppConfiguration.getInstance().loadBitmap(maxIconRef);
        Bitmap smallIcon = AppConfiguration.getInstance().loadBitmap(smallIconRef);
        // Both bitmaps are required. If either fails to load, no notification is posted and the
        // badge is left as it was.
        if (maxIcon == null || smallIcon == null) {
            return;
        }

        PendingIntent playClipPendingIntent = getPlayClipPendingIntent(context, clip);
        PendingIntent markSlotOpenedPendingIntent = getMarkSlotOpenedPendingIntent(context, clip);

        NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
        bigPicture.bigPicture(maxIcon);
        bigPicture.setSummaryText(clip.getClipTitle());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelNewContentId);

        builder.setStyle(bigPicture);
        builder.setContentTitle((CharSequence) clip.getSlotTitle());
        // The content text is the localized prefix followed directly by the clip title, with no
        // separator added here.
        builder.setContentText((CharSequence) (context.getString(R.string.notification_new_content_text) + clip.getClipTitle()));
        builder.setSmallIcon(R.drawable.ic_stat_notification_downloaded);
        builder.setLargeIcon(smallIcon);
        builder.setContentIntent(playClipPendingIntent);
        builder.setColor(context.getResources().getColor(R.color.colorPrimaryPrivotia));
        // When the user dismisses the notification, SlotOpenedService receives the clip's slot id.
        builder.setDeleteIntent(markSlotOpenedPendingIntent);

        // Add as notification
        int notificatonId = getNotificationIdFromSlotId(clip.getSlotId());
        PreferenceManager.setNotificationSlotId(notificatonId);
        mNotificationManager.notify(notificatonId, builder.build());
        // The badge shows the count of newest clips, not just the one clip in this notification.
        updateBadge(context);
    }

    /**
     * Badge updates are skipped for instant apps.
     */
    private void updateBadge(final Context mContext) {
        if (InstantAppHelper.isInstantApp()) {
            return;
        }
        final int alerts = RemoteDataProgram.getInstance().getNewestClipsCount(mContext);
        AppConfiguration.getInstance().updateBadge(alerts);
    }

    /**
     * Does nothing until showStartDownload has created the builder. Re-posting under
     * START_DOWNLOAD_NOTICATION_ID replaces the shown notification instead of adding another.
     */
    private void updateDownloadingNotification(String text) {
        if (mDownloadingNotificationBuilder != null) {
            mDownloadingNotificationBuilder.setContentText((CharSequence) text);
            mNotificationManager.notify(START_DOWNLOAD_NOTICATION_ID, mDownloadingNotificationBuilder.build());
        }
    }

    /**
     * A non-numeric slot id maps to DEFAULT_NOTICATION_ID, and that id is never cancelled here.
     */
    public void cancelNewClipNotification(String slotId) {
        if (mNotificationManager == null) {
            return;
        }
        int notificatonId = getNotificationIdFromSlotId(slotId);
        if (notificatonId != DEFAULT_NOTICATION_ID) {
            mNotificationManager.cancel(notificatonId);
        }
    }

    public void clearBadge(final Context mContext) {
        if (InstantAppHelper.isInstantApp()) {
            return;
        }
        AppConfiguration.getInstance().updateBadge(0);
    }

    /**
     * stopForeground(true) also removes the notification that the service was given in
     * startForeground.
     */
    public void hideAudioPlaying(Service mService) {
        if (mNotificationManager != null) {
            mService.stopForeground(true);
        }
    }

    /**
     * There is no null check. When the manager is null, the exception is swallowed and the flag
     * stays unchanged.
     */
    public void hideStartDownload() {
        try {
            mNotificationManager.cancel(START_DOWNLOAD_NOTICATION_ID);
            mShowingDownloadingNotofication = false;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBookmark(Clip clip) {

    }

    @Override
    public void onBytesTransfered(Entry entry, long bytesTransfered,
                                  long totalSize, long bytesPerSecond) {
        // Once paused or turned off in preferences, progress updates neither create nor update the
        // notification.
        if (!isShowDownloadingNotification()) {
            return;
        }
        // On the first progress callback after a start or stop, the notification is created
        // without a service, so it is a plain notification and not a foreground one.
        if (!mShowingDownloadingNotofication) {
            showStartDownload(null);
        } else {
            // Throttled to one refresh per 2000 ms. The remaining percentage is capped, so 103
            // becomes 100 and the text reads with "100%".
            if ((System.currentTimeMillis() - mLastDownloadingUpdate) > 2000) {
                int percent = DownloadController.getDownloadController().getRemainigDownloadPercent();
                if (percent > 100) {
                    percent = 100;
                }
                String text = App.getInstance().getBaseContext().getResources().getString(R.string.action_sync_downloading, percent + "%");
                mLastDownloadingUpdate = System.currentTimeMillis();
                updateDownloadingNotification(text);
            }
        }
    }

    @Override
    public void onConnectionPrepared() {

    }

    @Override
    public void onDownloadFileNoSpace(Entry entry) {

    }

    @Override
    public void onDownloadFinished(Entry entry) {

    }

    @Override
    public void onDownloadPrepareStart() {
    }

    @Override
    public void onDownloadStart() {
        // Below API 26, unless the configuration always shows the download notification, the flag
        // is reset. The next progress callback then rebuilds and re-posts the notification. On API
        // 26+ the current state is kept.
        final boolean shouldBePrepared = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) &&
                (!AppConfiguration.getInstance().isShowAllwaysDownloadNotofication());
        if (shouldBePrepared) {
            mShowingDownloadingNotofication = false;
        }
    }

    @Override
    public void onDownloadStop() {
        // Acts only if the downloading notification was shown. Any exception is swallowed, which
        // can leave the flag set to true.
        try {
            if (!mShowingDownloadingNotofication) {
                return;
            }
            // If the last activity was more than 1,800,000 ms (30 min) ago, the saved new-content
            // notification is replaced by a fresh one for the newest clip. Otherwise only the
            // download notification is removed.
            if ((System.currentTimeMillis() - Cache.getProps().getLastActivityTime()) > (30 * 60 * 1000)) {
                mNotificationManager.cancel(PreferenceManager.getNotificationSlotId());
                mNotificationManager.cancel(START_DOWNLOAD_NOTICATION_ID);
                showNewContent();
            } else {
                mNotificationManager.cancel(START_DOWNLOAD_NOTICATION_ID);
            }
            mShowingDownloadingNotofication = false;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onEntriesDeleted() {
    }

    @Override
    public void onEntryAdded(String entryId, int position) {

    }

    @Override
    public void onEntryPlay(String entryId) {

    }

    @Override
    public void onEntrySelect(String entryId) {

    }

    @Override
    public void onEntryState(String entryId) {
    }

    @Override
    public void onPlaylistParsingFinished(boolean success) {

    }

    @Override
    public void onPlaylistParsingStarted() {

    }

    @Override
    public void onPrepared() {

    }

    /**
     * Records the pause time. isShowDownloadingNotification reads it to hide progress for the next
     * hour.
     */
    public void setPauseDownloadingNotification() {
        sPauseDownloadingNotification = System.currentTimeMillis();
    }

    /**
     * Bitmap loading is moved onto the AsyncTask background thread. The notification itself is
     * built in onPostExecute on the main thread.
     */
    public void showAudioPlaying(Service mService, Clip nowPlaying) {
        if (mNotificationManager == null) {
            return;
        }
        ShowAudioPlayingTask playingTask = new ShowAudioPlayingTask(mNotificationManager, mService, nowPlaying);
        playingTask.execute(nowPlaying);
    }

    /**
     * Clears the saved new-content notification and any earlier download notification, then builds
     * a new builder each call. With a service, it promotes that service to the foreground under
     * START_DOWNLOAD_NOTICATION_ID. Otherwise it posts a plain notification under the same id.
     */
    public void showStartDownload(Service mService) {
        if (mNotificationManager == null) {
            return;
        }
        mShowingDownloadingNotofication = true;
        mNotificationManager.cancel(PreferenceManager.getNotificationSlotId());
        mNotificationManager.cancel(START_DOWNLOAD_NOTICATION_ID);
        Context context = App.getInstance().getApplicationContext();
        PendingIntent stopDownloadPendingIntent = getStopDownloadPendingIntent(context);
        PendingIntent openSettingPendingIntent = getOpenSettingPendingIntent(context);
        PendingIntent openPorgramPendingIntent = getOpenPorgramPendingIntent(context);
        PendingIntent pauseDownloadingNotificationPendingIntent = getPauseDownloadingNotificationPendingIntent(context);

        mDownloadingNotificationBuilder = new NotificationCompat.Builder(context, NotificationChannelDownloadingId);
        mDownloadingNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_downloading);
        mDownloadingNotificationBuilder.setContentTitle((CharSequence) context.getString(R.string.notification_downloading_title));
        mDownloadingNotificationBuilder.setContentText((CharSequence) context.getString(R.string.notification_downloading_default_text));
        mDownloadingNotificationBuilder.addAction(R.drawable.ic_sync_disabled_black_24dp,
                context.getString(R.string.notification_downloading_stop_action), stopDownloadPendingIntent);
        mDownloadingNotificationBuilder.addAction(R.drawable.ic_settings_black_24dp,
                context.getString(R.string.notification_downloading_stettings_action), openSettingPendingIntent);
        mDownloadingNotificationBuilder.setContentIntent(openPorgramPendingIntent);
        mDownloadingNotificationBuilder.setColor(context.getResources().getColor(R.color.colorPrimaryPrivotia));
        mDownloadingNotificationBuilder.setDeleteIntent(pauseDownloadingNotificationPendingIntent);
        if (null != mService) {
            mService.startForeground(START_DOWNLOAD_NOTICATION_ID, mDownloadingNotificationBuilder.build());
        } else {
            mNotificationManager.notify(START_DOWNLOAD_NOTICATION_ID, mDownloadingNotificationBuilder.build());
        }
    }

    /**
     * A static nested class, so the task holds no reference to the outer instance. The service is
     * held weakly, so a pending load does not keep it alive. If the service is collected first, no
     * notification is shown.
     */
    public static class ShowAudioPlayingTask extends AsyncTask<Clip, Void, Bitmap> {

        public final NotificationManager mNotificationManager;
        public final WeakReference<Service> mService;
        public final Clip mClip;

        public ShowAudioPlayingTask(NotificationManager notificationManager, Service mService, Clip clip) {
            mNotificationManager = notificationManager;
            mClip = clip;
            this.mService = new WeakReference<Service>(mService);
        }

        /**
         * The varargs are ignored; the artwork always comes from mClip's slot preview reference.
         */
        @Override
        public Bitmap doInBackground(Clip... params) {
            String smallIconRef = SlotHelper.getPreviewref(mClip.getSlot());
            return AppConfiguration.getInstance().loadBitmap(smallIconRef);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            Context context = App.getInstance().getApplicationContext();
            final PendingIntent stopPendingIntent = getStopPlayingPendingIntent(context);
            final PendingIntent openSlotPendingIntent = getOpenSlotPendingIntent(context, mClip.getSlotId());

            NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
            bigPicture.bigPicture(bitmap);
            bigPicture.setSummaryText(mClip.getClipTitle());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelPlayAudioId);
            // The big-picture style is applied only when a bitmap loaded, so a failed load still
            // gives a text-only notification.
            if (bitmap != null) {
                builder.setStyle(bigPicture);
            }
            builder.setSmallIcon(R.drawable.ic_stat_notification_audio);
            builder.setContentTitle((CharSequence) (context.getString(R.string.prefix_audio_playing_title) + " " + mClip.getSlot().getName()));
            builder.setContentText((CharSequence) mClip.getClipTitle());
            builder.addAction(R.drawable.ic_sync_disabled_black_24dp,
                    context.getString(R.string.action_audio_stop_playing), stopPendingIntent);
            builder.setContentIntent(openSlotPendingIntent);
            builder.setColor(context.getResources().getColor(R.color.colorPrimaryPrivotia));
            // "service" is the value of NotificationCompat.CATEGORY_SERVICE. setOngoing(true)
            // keeps the user from swiping the notification away while audio plays.
            builder.setCategory("service");
            builder.setOngoing(true);
            // The service is read only now, after the background work has finished. It may have
            // been cleared in the meantime.
            Service mService = this.mService.get();
            if (mService != null) {
                mService.startForeground(PLAYING_AUDIO_NOTICATION_ID, builder.build());
            }
        }
    }
}
