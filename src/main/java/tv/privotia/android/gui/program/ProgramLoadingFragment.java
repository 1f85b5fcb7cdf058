/*
 * Supplies the placeholder view shown while program data loads by inflating one fixed layout.
 */
package tv.privotia.android.gui.program;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.privotia.android.R;

/**
 * Fragment displayed while the program data is loading.
 */
public class ProgramLoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_loading_program, container, false);
    }
}
