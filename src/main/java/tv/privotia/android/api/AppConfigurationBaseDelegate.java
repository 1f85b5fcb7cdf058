/*
 * Holds the default answers that the app's configuration interface gives about which activities to
 * open, which features are on, and how to set up services like Firebase, Picasso, the INFOnline
 * session and app-badge counts. Subclasses extend this abstract class and override single answers,
 * so a change here affects every subclass that doesn't override it. Some methods also read
 * AppConfiguration.getInstance() back, so a flag a subclass overrides, such as isUseInfOnline,
 * steers the setup code here. The rest put the parallax ad view into a fragment's layout and show
 * the booking dialog and its toasts.
 */
package tv.privotia.android.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import android.support.constraint.ConstraintSet;

import com.github.johnpersano.supertoasts.library.Style;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;

import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import de.infonline.lib.IOLSession;

import me.leolin.shortcutbadger.ShortcutBadger;

import tv.privotia.android.R;
import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.api.links.DeepLinkManagerImpl;
import tv.privotia.android.api.links.DeepLinkManagerInterface;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.core.data.config.FirebaseRemoteConfigImpl;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.core.data.program.FirebaseRemoteDataProgram;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.catalog.CatalogActivity;
import tv.privotia.android.gui.program.ProgramActivityOld;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.gui.util.FirebaseHelperImpl;
import tv.privotia.android.gui.util.FirebaseHelperInterface;
import tv.privotia.android.gui.util.PicassoHelper;
import tv.privotia.android.gui.webview.BrowserActivity;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.AppState;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.nuggad.NuggAdHelper;

public abstract class AppConfigurationBaseDelegate implements AppConfiguration.AppConfigurationInterface {
    /**
     * Created with the delegate and returned by getRemoteConfig, so every caller of that getter
     * gets this same instance.
     */
    public FirebaseRemoteConfigImpl mRemoteConfig = new FirebaseRemoteConfigImpl();


    @Override
    public Class getBrowserActivityClass() {
        return BrowserActivity.class;
    }

    @Override
    public Class getCatalogActivityClass() {

        return CatalogActivity.class;
    }

    @Override
    public Class getSlotActivityClass() {
        return SlotActivity.class;
    }

    @Override
    public boolean isMultiLanguage() {
        return false;
    }

    @Override
    public String getStoreUrl() {
        return null;
    }

    @Override
    public DeepLinkManagerInterface getDeepLinkManager() {
        return DeepLinkManagerImpl.getInstance();
    }

    @Override
    public Intent getDefaultIntent(Context context) {
        // Builds the intent from getProgramActivityClass instead of naming the class, so a
        // subclass that overrides that method also changes the default intent.
        return new Intent(context,getProgramActivityClass());
    }

    @Override
    public Class getProgramActivityClass() {
        return ProgramActivityOld.class;
    }

    @Override
    public boolean isUseGoogleAppInvite() {
        return true;
    }

    @Override
    public FirebaseHelperInterface getFirebaseHelper() {

        return FirebaseHelperImpl.getInstance();
    }

    @Override
    public boolean isUseFirebase() {
        return true;
    }

    @Override
    public String getGoogleAdId(Context context) {
        // Returns an empty string in three cases: the lookup throws, it yields no info, or the
        // user has limited ad tracking. Only otherwise is the real ID returned.
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks and throws if made on the main thread; the catch below swallows
            // that, so a main-thread caller always gets an empty string.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            // Google ADID unavailable
        }
        if (adInfo == null) {
            return "";
        }

        if (! adInfo.isLimitAdTrackingEnabled()) {
            final String id = adInfo.getId();
            return id;
        }
        return "";
    }

    @Override
    public String getNuggAdLastPredictionValue() {
        return NuggAdHelper.getLastPredictionValue();
    }

    @Override
    public boolean isDownloadEntries() {
        return true;
    }

    @Override
    public boolean isShowCommercialTextInTile() {
        return true;
    }

    @Override
    public boolean isShowAllwaysDownloadNotofication() {
        return false;
    }

    @Override
    public String getVersionName() {
        return AppInfoController.getVersionName();
    }

    @Override
    public String getVersionExt() {
        return "";
    }

    @Override
    public void updateBadge(int number) {
        // A count of zero removes the badge instead of drawing a "0". Any other value, for example
        // 5, is passed on as given.
        if(number==0) {
            ShortcutBadger.removeCount(App.getInstance().getApplicationContext());
        }else {
            ShortcutBadger.applyCount(App.getInstance().getApplicationContext(),number);
        }

    }

    @Override
    public Bitmap loadBitmap(String url) {
        return PicassoHelper.loadBitmap(url,true);
    }

    @Override
    public RemoteDataProgram getRemoteDataProgram() {
        return FirebaseRemoteDataProgram.getFirebaseRemoteDataProgramInstance();
    }

    @Override
    public Intent getSettingIntent(Context context) {
        return DeepLinkManagerImpl.getInstance().buildOpenSettingDataSync(context);
    }


    @Override
    public RemoteConfig getRemoteConfig() {
        return mRemoteConfig;
    }

    @Override
    public void setUpBitmapHelper(Context context) {
        // Picasso.setSingletonInstance throws if the singleton was already set or created, so this
        // must run once, before any other code uses Picasso.
        Picasso picasso = new Picasso.Builder(context).build();
        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(false);
        Picasso.setSingletonInstance(picasso);
    }

    @Override
    public void setUpInfoOnline(Context context) {
        // INFOnline calls happen only when the shared configuration enables them; the start and
        // stop session hooks below use the same check.
        if (AppConfiguration.getInstance().isUseInfOnline()){
            IOLSession.initIOLSession(context, "IOL_OFFER_ID_PLACEHOLDER", false);
            // The session is always set up first and then ended at once if the user opted out.
            // That way terminateSession acts on a session that already exists.
            if ( Cache.getProps().isUserDisableAgof() ){
                IOLSession.terminateSession();
            }
        }
    }

    @Override
    public void setUpFirebase(Context context) {
        // The app must be set up before FirebaseDatabase.getInstance below. Offline persistence
        // must also be turned on before any other use of the database instance, so this method has
        // to run early.
        FirebaseApp.initializeApp(context);
        if(InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.FirebaseDatabase)) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }
    }

    @Override
    public void setParallaxView(ViewGroup parent, Fragment slotFragment) {
        // Does nothing unless the parent has a parallax container. The ad view comes from
        // DisplayAdManager for this fragment; with no ad or no view, the container is left as it
        // is.
        ViewGroup container = (ViewGroup) parent.findViewById(R.id.parallaxContainer);
        if (container != null) {
            DisplayAdManager.ShowableAdInfo adInfo = DisplayAdManager.getInstance().getAdForFragment(slotFragment, DisplayAdManager.Type.Parallax);
            View parallaxView = null;
            if (adInfo != null) {
                parallaxView = adInfo.getView();
            }
            if (parallaxView != null) {
                try {
                    // A zero width or height would give an unusable ratio, so the ratio is only
                    // set when both are non-zero. For example, width 320 and height 480 give
                    // "320:480", and the container then keeps that shape inside the constraint
                    // layout.
                    if (adInfo.height != 0 && adInfo.width != 0) {
                        ConstraintLayout cl = (ConstraintLayout)parent.findViewById(R.id.constraintLayout);

                        ConstraintSet cns = new ConstraintSet();
                        cns.clone(cl);

                        cns.setDimensionRatio(R.id.parallaxContainer, adInfo.width + ":" + adInfo.height);
                        cns.applyTo(cl);


                    }
                    // Clearing first means a repeated call replaces the old ad view instead of
                    // stacking a second one.
                    container.removeAllViews();


                    final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    parallaxView.setBackgroundColor(Color.TRANSPARENT);
                    // Below API 21 the view is drawn with a software layer; from API 21 on, the
                    // default layer type is kept.
                    if (Build.VERSION.SDK_INT < 21) {
                        parallaxView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    container.addView(parallaxView, lp);
                    parallaxView.requestFocus();

                } catch (Exception e) {

                }

            }


        }
    }

    @Override
    public void onInfoOnlineSessionStart() {
        if (AppConfiguration.getInstance().isUseInfOnline()){
            IOLSession.startSession();
        }

    }

    @Override
    public void onInfoOnlineSessionStop() {
        if (AppConfiguration.getInstance().isUseInfOnline()){
            IOLSession.stopSession();
        }

    }

    @Override
    public void showAlreadyBookedToast(Context context) {
        // Both toasts here and the success toast in showBookingDialog use the same duration,
        // frame, color and animation settings; change all of them together to keep them looking
        // the same.
        final SuperToast mToast = SuperActivityToast.create(context, new Style(), 1);
        mToast.setText(context.getResources().getString(R.string.toast_slot_in_program));
        mToast.setDuration(3500);
        mToast.setFrame(3);
        mToast.setColor(ContextCompat.getColor(context, R.color.colorPrimaryPrivotia));
        mToast.setAnimations(4);
        mToast.show();
    }

    @Override
    public void showNotConnectToast(Context context) {
        final SuperToast mToast = SuperActivityToast.create(context, new Style(), 1);
        mToast.setText(context.getResources().getString(R.string.txt_videoad_click_no_connection));
        mToast.setDuration(3500);
        mToast.setFrame(3);
        mToast.setColor(ContextCompat.getColor(context, R.color.colorPrimaryPrivotia));
        mToast.setAnimations(4);
        mToast.show();
    }

    @Override
    public void showBookingDialog(final String oneClickId, final String oneClickSuccessMsg, final Context context) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.dialog_book_on_click));
            builder.setPositiveButton(context.getString(R.string.button_book), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // The slot is added before it is pinned. Then the booking is tracked and the
                    // new-slots flag is set, so other screens can see that slots changed.
                    RemoteDataProgram.getInstance().addSlot(oneClickId);
                    RemoteDataProgram.getInstance().pinSlot(oneClickId);
                    Tracker.addTrackingDataEventSlotBooked("VIDEO_VIDEOAD",oneClickId);
                    AppState.setNewSlots(true);

                    // The success toast appears only when a non-empty message was passed in; an
                    // empty message books the slot silently.
                    if (oneClickSuccessMsg.length() > 0) {
                        final SuperToast mToast = SuperActivityToast.create(context, new Style(), 1);
                        mToast.setText(oneClickSuccessMsg);
                        mToast.setDuration(3500);
                        mToast.setFrame(3);
                        mToast.setColor(ContextCompat.getColor(context, R.color.colorPrimaryPrivotia));
                        mToast.setAnimations(4);
                        mToast.show();
                    }

                }
            });
            builder.setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            builder.show();




    }
}
