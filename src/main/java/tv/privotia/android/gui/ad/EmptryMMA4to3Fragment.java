/*
 * Inflates the fragment_mma4to3_empty layout with the container's layout params but without
 * attaching it, and adds no behaviour beyond that view.
 */
package tv.privotia.android.gui.ad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.privotia.android.R;

/**
 * Empty stand-in for the flipper while an app sponsorship is shown.
 */
public class EmptryMMA4to3Fragment extends Fragment {

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public EmptryMMA4to3Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mma4to3_empty, container, false);
    }
}
