/*
 * Placeholder fragment that only inflates the loading-clips layout, with no state or arguments,
 * shown while clips for a slot are being prepared.
 */
package tv.privotia.android.gui.slot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.privotia.android.R;

public class ClipsLoadingFragment extends Fragment {
    public ClipsLoadingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View clipsLoadingView = inflater.inflate(R.layout.fragment_loading_clips, container, false);
        return clipsLoadingView;
    }

}
