package tv.privotia.android.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;

import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.gui.App;

/**
 * Utility class to group compatibility code that from an oder android version than 3 (honeycomb).
 * 
 */
public class HoneycombUtil {
    /**
     * Same value as Service.START_STICKY, kept as a plain int.
     */
    public static final int ANDROID_APP_SERVICE_SERVICE__START_STICKY     = 1;
    /**
     * Not final, so the value can be changed at runtime. Bit 1 is the bit of
     * View.SYSTEM_UI_FLAG_LOW_PROFILE.
     */
    public static int VIEW_STATUS_BAR_HIDDEN                = 0x00000001;
    public static final int ANDROID_R_ID_HOME = 
            (android.R.id.home); 
    /**
     * Create full screen
     * @param view View to set to full screen.
     */
    @TargetApi(11)
    public static void dimStatusbar( View view) {
        // setSystemUiVisibility exists only from API 11. On older versions nothing happens.
        if( HoneycombUtil.isAndrodidVersionHoneycombOrHigher()   )
            view.setSystemUiVisibility( 
                    VIEW_STATUS_BAR_HIDDEN  );
    }
    
    /**
     * Get the compatibility instance from actionbar.
     * @param activity
     */
    @TargetApi(11)
    public static ActionBar getActionBar( Activity activity)
    {
        // Returns null below API 11 or for a null activity. It can also be null when the theme has
        // no action bar.
        if(   HoneycombUtil.isAndrodidVersionHoneycombOrHigher()   &&
                (activity != null)  )
        {
            ActionBar actionBar = activity.getActionBar();
            return actionBar;
        }
        return null;
    }
    
    /**
     * Get the memory class which is dependend by the API
     * @param context
     */
    @SuppressLint("NewApi")
    public static int getMemoryClass(Context context) {
        // Falls back to 16 when no ActivityManager is available. The value is in megabytes.
        int memClass = 16;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (am != null) {
                memClass = am.getMemoryClass();
            }
        }
        return memClass;
    }
    
    /**
     * Get the action view of the menu item.
     * @param item
     */
    @TargetApi(11)
    public static View getMenuActionView( MenuItem item)
    {
        if(   HoneycombUtil.isAndrodidVersionHoneycombOrHigher()   &&
                (item != null)  )
        {
            return item.getActionView();
        }
        return null;
    }
    
    /**
     * Helper to find out if the current device has a hardware menu key or not.
     * 
     * @param context
     */
    @TargetApi(14)
    public static boolean hasPermanentMenuKey(Context context)
    {
        // hasPermanentMenuKey exists only from API 14. Older devices report false.
        if (DeviceInfoController.isAndrodidVersionEqualsOrHigherAs(
                android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH))
        {
            ViewConfiguration vc = ViewConfiguration.get(context);
            return vc.hasPermanentMenuKey();
        }
        return false;
    }
    
    /**
     * Check if the device version is honeycomb or higher.
     */
    public static boolean isAndrodidVersionHoneycombOrHigher()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * Check if the configuration is a larger screen
     * @param config
     * @return true if its a large screens.
     */
    public static boolean isLargeScreen(Configuration config) {
        // Only the size bits of screenLayout are compared. Large and xlarge both count.
        int screenLayout = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || 
                screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    
    /**
     * Check with the current application resources if the device is a tablet.
     * @return true if it is a tablet device.
     */
    public static boolean isTablet() {
        int screenLayout = (App.getInstance().getResources().getConfiguration().screenLayout & 
                Configuration.SCREENLAYOUT_SIZE_MASK);
        // Unlike isLargeScreen, this counts every size from large upward.
        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * Check with the current application resources if the device is a tablet.
     * @return 1 if it is a tablet device, 0 otherwise.
     */
    public static int isTabletAsInt() {
        return HoneycombUtil.isTablet() ? 1 : 0;
    }
    
    /**
     * Utility method to setup the logo in actionbar and the logic to display the string.
     * @param activity
     * @param displayHome true if for the back button.
     * @param enableUpNavigation true if the home button should be enabled.
     */
    @TargetApi(14)
    public static void setActionBarLogo(Activity activity, boolean displayHome, 
            boolean enableUpNavigation)
    {
        ActionBar actionBar = HoneycombUtil.getActionBar( activity);
        if(actionBar != null) {
            actionBar.setDisplayUseLogoEnabled( true);
            actionBar.setDisplayHomeAsUpEnabled( displayHome);
            actionBar.setDisplayShowTitleEnabled(false);
            // setHomeButtonEnabled exists only from API 14, which is ICE_CREAM_SANDWICH.
            if (DeviceInfoController.isAndrodidVersionEqualsOrHigherAs(14)) {
                actionBar.setHomeButtonEnabled(enableUpNavigation);
            }
        }
    }
    
    /**
     * Set the actionbar title to use a custom string.
     * @param activity
     * @param title the string which should get set to the actonbar.
     * @return true if the title was set to activity's actionbar false otherwise.
     */
    @TargetApi(11)
    public static boolean setActionBarTitle(Activity activity, String title)
    {
        ActionBar actionBar = HoneycombUtil.getActionBar( activity);
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled( true);
            actionBar.setTitle( title );
        }
        // False means there was no action bar, so the title was not set.
        return (actionBar != null) ? true : false;
    }
    
    /**
     * Force the activity into landscape mode
     * @param activity
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setRequestedOrientationToSensorLandScape(Activity activity) {
        // Sensor landscape exists only from API 9. On older versions the orientation is left
        // unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Set the systemUiVisibility depending on the SDK
     * @param view
     * @param value
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setSystemUiVisibility(View view, int value) {
        if(   HoneycombUtil.isAndrodidVersionHoneycombOrHigher()  )
            view.setSystemUiVisibility( value );
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setSystemUiVisibilityHideNavigation(View view, boolean showNavigation) {
        // From Jelly Bean on, with navigation hidden, the bars are hidden while the layout flags
        // keep content from jumping when they return. Ice Cream Sandwich only dims them. A null
        // view does nothing.
        if (view != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && !showNavigation) {
            setSystemUiVisibility(view, View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        } else if (view != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setSystemUiVisibility(view, View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setSystemUiVisibilityVisible(View view, boolean showNavigation) {
        // Shows the bars again but keeps the layout flags, so content stays laid out behind them
        // and does not resize.
        if (view != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && !showNavigation) {
            setSystemUiVisibility(view, View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        } else if (view != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setSystemUiVisibility(view, View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
    
    /**
     * A null view, activity or context counts as not large.
     */
    public static boolean isLargeScreen(View view) {
        return view == null ? false : isLargeScreen(view.getResources().getConfiguration());
    }
    
    public static boolean isLargeScreen(Activity activity) {
        return activity == null ? false : isLargeScreen(activity.getResources().getConfiguration());
    }
    
    public static boolean isLargeScreen(Context context) {
        return context == null ? false : isLargeScreen(context.getResources().getConfiguration());
    }
}
