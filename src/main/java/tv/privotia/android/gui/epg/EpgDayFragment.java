/*
 * Shows one EPG day as a vertical list, or a loading layout when the day argument is empty, which
 * is the placeholder page EpgFragment uses while data loads. EpgFragment's TabAdapter creates it
 * with the day string under EpgFragment.DAY. onCreateView builds the layout manager and adapter
 * and then scrolls to the current show. setItemPosition and getItemPosition let the parent carry
 * the scroll position from one day to the next; until the list exists they do nothing and return
 * -1.
 */
package tv.privotia.android.gui.epg;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.privotia.android.R;
import tv.privotia.android.gui.catalog.OnCatalogSelectedListener;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

public class EpgDayFragment extends Fragment implements AbstractImageObjectHolder.MyClickListener {

    @SuppressWarnings({"UnusedDeclaration"})
    public static final String TAG = "EpgDayFragment";

    /**
     * The host activity cast to OnCatalogSelectedListener, set in onAttach and cleared in
     * onDetach.
     */
    public OnCatalogSelectedListener mCallback;

    public LinearLayoutManager mLayoutManager;

    public EpgDayAdapter mEpgDayAdapter;

    public EpgDayFragment() {
        super();
    }


    /**
     * Set the scroll position
     */
    public void setItemPosition(int pos) {
        if (mLayoutManager != null) {
            // A value of -1 means there is no current show or no visible row, so the list stays
            // where it is; any other position is placed 10 pixels below the top edge.
            if (pos != -1)
                mLayoutManager.scrollToPositionWithOffset(pos, 10);
        }
    }

    /**
     * Get the scroll position
     */
    public int getItemPosition() {
        if (mLayoutManager != null) {
            // LinearLayoutManager returns RecyclerView.NO_POSITION (-1) when no row is completely
            // visible, which setItemPosition then ignores.
            return mLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
        return -1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface leaves mCallback unset instead of
            // failing the attach.
            mCallback = (OnCatalogSelectedListener) context;
        } catch (ClassCastException e) {
            String message = context.toString()
                    + " must implement OnHeadlineSelectedListener";
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments are always set by TabAdapter.getItem; an empty day string marks the
        // loading placeholder page.
        String epgDay = getArguments().getString(EpgFragment.DAY);
        View rootView;

        if ("".equals(epgDay)) {
            rootView = inflater.inflate(R.layout.fragment_loading_epg, container, false);
        } else {

            // inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_epg_day, container, false);
            RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.my_recycler_view);

            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(container.getContext());
            recyclerView.setLayoutManager(mLayoutManager);

            mEpgDayAdapter = new EpgDayAdapter(epgDay);
            recyclerView.setAdapter(mEpgDayAdapter);

            // This runs before the first layout; scrollToPositionWithOffset stores a pending
            // position that LinearLayoutManager applies on its next layout pass.
            scrollToNow();
        }

        return rootView;
    }

    private void scrollToNow() {
        // Only reached from the non-placeholder branch, where the adapter has just been created.
        int pos = mEpgDayAdapter.getNowPos();
        setItemPosition(pos);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onItemClick(int position, int action, View sender) {
    }
}
