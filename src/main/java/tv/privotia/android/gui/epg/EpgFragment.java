/*
 * Hosts a ViewPager with one EpgDayFragment page per EPG day, each titled with the day string from
 * EpgManager. When the manager is ready, TabAdapter reads the day list right away. Otherwise it
 * shows a single empty-titled placeholder page, asks the manager to load in the background, and
 * swaps in the real days in onEpgLoaded. When the user changes page, the first visible row of the
 * previously tracked day is applied to the newly selected day, so all days stay at the same row;
 * mLastDayFragment holds that tracked day.
 */
package tv.privotia.android.gui.epg;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.epg.EpgManager;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

/**
 * Fragment that shows the tabs with the epg day titles
  */
public class EpgFragment extends Fragment implements AbstractImageObjectHolder.MyClickListener {

    /**
     * Argument key under which each EpgDayFragment receives its day string.
     */
    public static final String DAY = "EPG_DAY";

    /**
     * The day page whose scroll position is copied on the next page change. It is held weakly so
     * the reference alone does not keep a destroyed page alive, and it is first set in getItem for
     * today's page.
     */
    public WeakReference<EpgDayFragment> mLastDayFragment;

    public TabAdapter mTabAdapter;

    public EpgFragment() {
        super();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_epg, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mTabAdapter = new TabAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mTabAdapter);

        // Jumps to today's page when it is known; in the placeholder state the index is -1 and the
        // pager stays on page 0.
        int pos = mTabAdapter.getToDayPos();
        if (pos != -1)
            mViewPager.setCurrentItem(pos);

        // The listener is added after the initial setCurrentItem, so that jump does not trigger a
        // scroll carry-over.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                // carry the scroll position of the previous day over to the selected day
                int lastPos = -1;
                EpgDayFragment fragment = null;
                if (mLastDayFragment != null) {
                    // The weak reference may already be cleared; lastPos then stays -1, which
                    // setItemPosition ignores.
                    fragment = mLastDayFragment.get();
                }
                if (fragment != null)
                    lastPos = fragment.getItemPosition();

                // For example, moving from a day showing row 14 first to the next day scrolls the
                // new day to row 14; if the new page is not instantiated yet, the fragment is null
                // and the tracked reference holds null.
                fragment = (EpgDayFragment) mTabAdapter.getRegisteredFragment(position);
                mLastDayFragment = new WeakReference<EpgDayFragment>(fragment);
                if (fragment != null)
                    fragment.setItemPosition(lastPos);
            }

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Assigned in onCreateView before TabAdapter exists, so onEpgLoaded can use it.
     */
    public ViewPager mViewPager;

    @Override
    public void onItemClick(int position, int type, View sender) {
    }

    public class TabAdapter extends FragmentPagerAdapter implements tv.privotia.android.api.epg.EpgManager.EpgCallback {

        /**
         * Live pages by position, filled in instantiateItem and cleared in destroyItem, so
         * onPageSelected can reach the fragment that is actually shown.
         */
        public SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public List<String> mFragmentTitles = new ArrayList<>();

        /**
         * Stays -1 until EpgManager reports today's index.
         */
        public int mToDayPos = -1;

        public TabAdapter(FragmentManager fm) {
            super(fm);

            EpgManager epgManager = EpgManager.getInstance();
            if (epgManager.isReady()) {
                mFragmentTitles = epgManager.getDayDate();
                mToDayPos = epgManager.getToDayPos();
            } else {
                // One empty title yields one page, which EpgDayFragment renders as the loading
                // layout; onEpgLoaded is called later through this callback.
                mFragmentTitles.add(""); // dummy
                epgManager.loadDataInBackground(this);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }


        @Override
        public int getCount() {
            return mFragmentTitles.size();
        }

        @Override
        public long getItemId(int position) {
            // The loading placeholder has an id of its own, so the first day does not reuse its page.
            return "".equals(mFragmentTitles.get(position)) ? -1 : position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, which
            // together with the distinct placeholder id replaces the loading page once the days
            // arrive.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString(DAY, mFragmentTitles.get(position));

            Fragment f = new EpgDayFragment();
            f.setArguments(args);

            // Only today's page is tracked, and only while nothing is tracked yet, so the first
            // swipe carries over today's position.
            if (mLastDayFragment == null)
                if (position == mToDayPos)
                    mLastDayFragment = new WeakReference<EpgDayFragment>((EpgDayFragment)f);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }


        //Returns the fragment for the position (if instantiated)
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        public int getToDayPos() {
            return mToDayPos;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses a fragment already registered under this item id and
            // calls getItem only when none exists.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void onEpgLoaded(boolean success) {

            EpgManager epgManager = EpgManager.getInstance();
            // The decision rests on isReady rather than on the success flag; when the manager is
            // not ready, the placeholder page stays.
            if (epgManager.isReady()) {
                mFragmentTitles = epgManager.getDayDate();
                mToDayPos = epgManager.getToDayPos();

                // This causes getItemPosition to be queried, and POSITION_NONE drops the
                // placeholder page.
                notifyDataSetChanged();

                // Any exception from the jump to today is caught and ignored.
                try {
                    if (getToDayPos() != -1)
                        mViewPager.setCurrentItem(getToDayPos());
                } catch (Exception ignore) {}
            }

        }
    }


}
