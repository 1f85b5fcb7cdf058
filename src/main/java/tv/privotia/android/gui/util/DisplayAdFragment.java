/*
 * Base for fragments that show display ads only while they are the selected page, registering with
 * the shared DisplayAdManager on selection or resume and unregistering on deselection or pause. An
 * interstitial delivered through onInterstitialLoaded is kept as a runnable and run only when the
 * fragment is selected, its state allows it, and the capping interval has passed since the last
 * one shown or closed. The state moves from none to showing when the ad runs, to shown on the next
 * resume, and back to none on a later pause or deselection; it is saved across recreation.
 */
package tv.privotia.android.gui.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.core.data.config.RemoteConfig;

public abstract class DisplayAdFragment extends Fragment implements
        SelectableFragment,
        DisplayAdManager.DisplayAdCallback
{
    public enum InterstitialState { none, showing, shown }

    public static final String INTERSTITIAL_STATE = "INTERSTITIAL_STATE";
    public static final String NOT_SELECTABLE_PARAM = "NOT_SELECTABLE_PARAM";

    /**
     * Static, so the capping interval is shared by every instance of every subclass in the
     * process; 0 lets the first interstitial through.
     */
    public static long mLastInterstitial = 0;

    public boolean mIsSelected = false;
    public InterstitialState mInterstitialState = InterstitialState.none;
    public Runnable mInterstitialLoadedRunnable;
    public boolean mAdsCalled = false;

    abstract public void handleShowAd();
    abstract public void handleHideAd();
    abstract public DisplayAdManager.Page getDisplayAdPageName();
    @Override
    abstract public FrameLayout getExpandParentContainer();

    @Override
    public String getSlotId() { return null; }

    @Override
    public Activity getMyActivity() {
        return getActivity();
    }

    public void handleOnPause() {

        if ( mIsSelected ) {
            // A pause while the interstitial is showing is caused by the ad itself, so the banner
            // and the registration are kept for the return.
            if ( mInterstitialState == InterstitialState.showing ) return;
            if ( mInterstitialState == InterstitialState.shown ) mInterstitialState = InterstitialState.none;

            handleHideAd();

            DisplayAdManager.getInstance().removeCallback(this);
            mAdsCalled = false;
        }
    }

    public void handleOnResume() {

        if ( mIsSelected ) {
            if ( mInterstitialState == InterstitialState.showing )
                mInterstitialState = InterstitialState.shown;
            else if ( mInterstitialLoadedRunnable != null && mInterstitialState != InterstitialState.shown )
                showInterstitial();

            // mAdsCalled keeps a repeated resume from registering twice; pause and deselection
            // clear it.
            if ( !mAdsCalled ) {
                mAdsCalled = true;
                DisplayAdManager.getInstance().setCallback(this, getSlotId(), getDisplayAdPageName());
            }
        }
    }

    @Override
    public void onAdReady( DisplayAdManager.Type type ) {
        if ( type == DisplayAdManager.Type.Parallax ||
             type == DisplayAdManager.Type.MMA )

            handleShowAd();
    }

    @Override
    public void onFragmentDeselected() {
        mIsSelected = false;
        mInterstitialState = InterstitialState.none;
        mAdsCalled = false;

        DisplayAdManager.getInstance().removeCallback(this);

        handleHideAd();
    }

    @Override
    public void onFragmentSelected(int sequence) {
        mIsSelected = true;

        // With an interstitial waiting, this call runs it instead of registering for banner ads;
        // registration then happens on the next resume.
        if ( mInterstitialLoadedRunnable != null && mInterstitialState == InterstitialState.none )
            showInterstitial();

        else if ( !mAdsCalled && getActivity() != null ) {
            mAdsCalled = true;
            DisplayAdManager.getInstance().setCallback(this, getSlotId(), getDisplayAdPageName());
        }
    }

    @Override
    public void onInterstitialClose() {

        mLastInterstitial = System.currentTimeMillis();
    }

    @Override
    public void onInterstitialLoaded( Runnable adRunnable ) {

        mInterstitialLoadedRunnable = adRunnable;

        // isCurrentCallback limits showing to the fragment registered with the manager; otherwise
        // the runnable waits for a later selection or resume.
        if ( mIsSelected &&
                mInterstitialState == InterstitialState.none &&
                DisplayAdManager.getInstance().isCurrentCallback(this) )
            showInterstitial();
    }

    @Override
    public void onSaveInstanceState ( Bundle outState ) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(INTERSTITIAL_STATE, mInterstitialState);
    }

    @Override
    public void onViewStateRestored ( Bundle savedInstanceState ) {
        super.onViewStateRestored(savedInstanceState);
        if ( savedInstanceState == null ) return;

        mInterstitialState = (InterstitialState)savedInstanceState.get(INTERSTITIAL_STATE);
    }

    public void showInterstitial() {

        long now = System.currentTimeMillis();
        // Example: with capping of 60 seconds and the last interstitial 30000 ms ago, 30000 is not
        // above 60000, so nothing runs and the runnable stays pending; callers must ensure the
        // runnable is not null.
        if ( now - mLastInterstitial > RemoteConfig.getInstance().getDisplayAdCappingSecs() * 1000L ) {
            mLastInterstitial = now;
            mInterstitialState = InterstitialState.showing;
            mInterstitialLoadedRunnable.run();
            mInterstitialLoadedRunnable = null;
        }
    }
}
