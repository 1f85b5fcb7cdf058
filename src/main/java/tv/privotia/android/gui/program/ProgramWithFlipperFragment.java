/*
 * Hosts a ProgramFragment child and fills a second child slot with either a FlipperFragment or an
 * MMA4to3Fragment sponsorship. On each selection it asks SponsorShipAdManager for a sponsorship:
 * with none it shows the flipper, otherwise it shows the sponsorship. When no activity is
 * available yet, the sponsorship or its validation failure is stored and replayed in onAttach. The
 * manager calls back through onSponsorShipReady and onSponsorShipStop, and stores the shown info
 * through saveShowableSponsorShipInfo. onStop deselects and onStart reselects, so a stopped page
 * reruns its selection logic when it comes back.
 */
package tv.privotia.android.gui.program;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import tv.privotia.android.R;
import tv.privotia.android.api.ads.sponsorship.SponsorShip;
import tv.privotia.android.api.ads.sponsorship.SponsorShipAdManager;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.gui.ad.MMA4to3Fragment;
import tv.privotia.android.gui.flipper.FlipperFragment;
import tv.privotia.android.gui.util.SelectableFragment;

public class ProgramWithFlipperFragment extends Fragment implements SelectableFragment, CatalogCallback,
        SponsorShipAdManager.SponsorShipAdCallback {

    /**
     * True between onFragmentSelected and onFragmentDeselected; onStop reads it to decide whether
     * to deselect.
     */
    public boolean                                   mSelected          = false;
    /**
     * True from onStop until the next onStart; onStart uses it to detect a return from the stopped
     * state.
     */
    public boolean                                   mStopped           = false;
    /**
     * Set on the first onAttach and never cleared; combined with isDetached to decide whether a
     * sponsorship must wait.
     */
    public boolean                                   mWasAttach;
    /**
     * Added as the child in onCreateView and used directly whenever the child fragment manager
     * cannot be reached.
     */
    public ProgramFragment                           mProgramFragment   = new ProgramFragment();
    /**
     * Replaced by a new instance on every selection; showSponsorShip compares the flipper slot
     * against this exact instance.
     */
    public MMA4to3Fragment                           mMmaFragment       = new MMA4to3Fragment();
    public NestedScrollView                          mNestedScrollView;
    /**
     * Sponsorship that could not be shown because the fragment had no activity; shown and cleared
     * in onAttach.
     */
    public SponsorShip                               mDelayedSponsorShip;
    /**
     * Validation failure whose error dialog could not be shown yet; shown and cleared in onAttach.
     */
    public SponsorShip.ValidateResult                mDelayedFailed;

    /**
     * Info handed over by the manager; onSponsorShipStop compares against it by identity to ignore
     * stops meant for others.
     */
    public SponsorShipAdManager.ShowableSponsorShipInfo savedShowableSponsorShipInfo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mWasAttach = true;
        // Guarantees the flipper slot is not empty once the fragment is attached, even before any
        // selection.
        showFlipperIfEmpty();

        // delayed Dlg Message
        if (mDelayedFailed != null && getActivity() != null) {
            // The pending value is cleared before use, so each stored failure is shown at most
            // once across repeated attaches.
            SponsorShip.ValidateResult failed = mDelayedFailed;
            mDelayedFailed = null;
            SponsorShipAdManager.getInstance().showErrorDlg(getActivity(), failed);
        }

        // delayed SponsorShip
        if (mDelayedSponsorShip != null) {
            // Cleared the same way, so the stored sponsorship is shown once.
            SponsorShip sponsorShip = mDelayedSponsorShip;
            mDelayedSponsorShip = null;
            SponsorShipAdManager.getInstance().showSponsorShip(this,
                    mMmaFragment,
                    sponsorShip);
        }

    }

    @Override
    public void onCatalogNotLoaded() {

    }

    @Override
    public void onCatalogParsed(Catalog catalog) {
        showFlipperIfEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_program_with_flipper, container, false);
        mNestedScrollView = root.findViewById(R.id.nested_scroll_view);

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();

        // On restore, the fragment manager brings back the children itself, so adding here again
        // would duplicate them.
        if (savedInstanceState == null) {
            if(childFragmentManager.findFragmentById(R.id.fragment_program) == null) {
                fragmentTransaction.add(R.id.fragment_program, mProgramFragment);
            }

            fragmentTransaction.commit();
        }

        Catalog c = Catalog.getInstance();
        // Registered first so a catalog that finishes loading later calls onCatalogParsed.
        c.addCallback(this);

        // If the catalog is already ready, no callback will come, so the registration is removed
        // and the flipper shown directly.
        if(c.isCatalogReady()) {
            c.removeCallback(this);

            // After a restore the flipper slot is already restored, so it is not replaced.
            if(savedInstanceState == null) {
                showFlipper();
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Unregistered so the catalog stops calling into a fragment whose view is gone.
        Catalog.getInstance().removeCallback(this);
        super.onDestroyView();
    }

    @Override
    public void onFragmentDeselected() {
        mSelected = false;
        // Drops any waiting sponsorship so it is not shown after the page is left.
        mDelayedSponsorShip = null;
        try {
            // The child found in the manager is preferred, because after recreation it can be a
            // different instance than mProgramFragment.
            Fragment childFragment = getChildFragmentManager().findFragmentById(R.id.fragment_program);
            if (childFragment instanceof ProgramFragment) {
                ((ProgramFragment) childFragment).onFragmentDeselected();
            }

        } catch (IllegalStateException e) {
            // getChildFragmentManager throws IllegalStateException while the fragment is not
            // attached; the field instance is notified instead.
            mProgramFragment.onFragmentDeselected();
        }

        try {
            // Stops sponsorship callbacks for this page while it is not selected.
            SponsorShipAdManager.getInstance().removeCallback(this);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onFragmentSelected(int position) {
        mSelected = true;
        // A new instance each time makes the identity check in showSponsorShip replace any ad
        // fragment left from an earlier selection.
        mMmaFragment = new MMA4to3Fragment();

        // propagate to child fragment
        try {
            Fragment childFragment = getChildFragmentManager().findFragmentById(R.id.fragment_program);
            if (childFragment instanceof ProgramFragment) {
                ((ProgramFragment) childFragment).onFragmentSelected(position);
            }
        } catch (IllegalStateException e) {
            mProgramFragment.onFragmentSelected(position);
        }

        try {
            SponsorShipAdManager sponsorShipAdManager = SponsorShipAdManager.getInstance();

            SponsorShip sponsorShip = sponsorShipAdManager.getSponsorShip(null);
            // A null result means there is no sponsorship, so the flipper takes the slot.
            if (sponsorShip == null) {
                showFlipper();
            } else {
                // Never attached and currently detached means there is no host to show anything in
                // yet.
                if (this.isDetached() && !mWasAttach) {
                    // delay sponsorShip if we are not attached.
                    mDelayedSponsorShip = sponsorShip;
                } else {
                    // delay sponsorShip if there is no activity
                    if (getActivity() == null) {
                        mDelayedSponsorShip = sponsorShip;
                    } else {

                        // A non-null result means validation failed, and an error dialog is shown
                        // instead.
                        SponsorShip.ValidateResult result = sponsorShipAdManager.showSponsorShip(this, mMmaFragment, sponsorShip);
                        if (result != null) {

                            if (getActivity() != null) {
                                sponsorShipAdManager.showErrorDlg(getActivity(), result);
                            } else {
                                // im Fehlerfall wird hier nichts angezeigt
                                mDelayedFailed = result;
                            }

                        }

                    }
                }
            }
        } catch (IllegalStateException e) {
        }

        // Each selection starts the page scrolled to the top.
        if (mNestedScrollView != null) {
            mNestedScrollView.scrollTo(0, 0);
        }

    }

    @Override
    public void onSponsorShipReady(SponsorShipAdManager.Type type) {
        showSponsorShip();
    }

    @Override
    public boolean onSponsorShipStop(SponsorShipAdManager.ShowableSponsorShipInfo showableSponsorShipInfo) {
        // A stop for some other page's info is refused with false. A null info, or this page's own
        // saved info, swaps the flipper back in.
        if (showableSponsorShipInfo != null
        && showableSponsorShipInfo != savedShowableSponsorShipInfo) {
            return false;
        }
        showFlipper();
        return true;
    }

    @Override
    public void onStart() {
        if (!mSelected && mStopped) {
            // Because deselection clears mSelected, any return from onStop reselects the page with
            // position 0.
            onFragmentSelected(0);
        }
        mStopped = false;
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSelected) {
            // Deselecting on stop removes the sponsorship callback and drops pending sponsorships
            // while the page is invisible.
            onFragmentDeselected();
        }
        mStopped = true;
    }

    @Override
    public SponsorShipAdManager.ShowableSponsorShipInfo removeShowableSponsorShipInfo() {
        // The saved info is handed back and cleared, so a second call returns null.
        SponsorShipAdManager.ShowableSponsorShipInfo showableSponsorShipInfo = savedShowableSponsorShipInfo;
        savedShowableSponsorShipInfo = null;
        return showableSponsorShipInfo;
    }

    @Override
    public void saveShowableSponsorShipInfo(SponsorShipAdManager.ShowableSponsorShipInfo showableSponsorShipInfo) {
        savedShowableSponsorShipInfo = showableSponsorShipInfo;
    }

    public void showFlipper() {
        try {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            Fragment fragment = childFragmentManager.findFragmentById(R.id.fragment_flipper);

            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            // An existing FlipperFragment is kept; anything else in the slot, such as an
            // MMA4to3Fragment, is replaced with a fade.
            if (!(fragment instanceof FlipperFragment)) {
                Fragment flipperFragment = new FlipperFragment();
                fragmentTransaction.replace(R.id.fragment_flipper, flipperFragment);
            }
            fragmentTransaction.commit();

            // The transaction runs now, so a following findFragmentById already sees the flipper.
            childFragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {

        }
    }

    public void showFlipperIfEmpty() {
        try {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            Fragment fragment = childFragmentManager.findFragmentById(R.id.fragment_flipper);

            // Only an empty slot is filled, so a sponsorship already on screen is left in place.
            if (fragment == null) {
                Fragment flipperFragment = new FlipperFragment();
                fragmentTransaction.add(R.id.fragment_flipper, flipperFragment);
            }

            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            fragmentTransaction.commit();

            childFragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
        }
    }

    public void showSponsorShip() {
        try {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            Fragment mma4to3Fragment = childFragmentManager.findFragmentById(R.id.fragment_flipper);

            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            // Replaces unless the slot already holds this exact instance; an older MMA4to3Fragment
            // still gets replaced.
            if (!(mma4to3Fragment instanceof MMA4to3Fragment) || mma4to3Fragment != mMmaFragment) {
                fragmentTransaction.replace(R.id.fragment_flipper, mMmaFragment);
            }

			// No executePendingTransactions follows, so the swap runs later on the main thread.
			fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }
}
