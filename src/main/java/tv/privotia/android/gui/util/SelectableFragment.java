/*
 * Lets a fragment react when it is selected, with a reason code, or deselected.
 */
package tv.privotia.android.gui.util;

public interface SelectableFragment {
    void onFragmentSelected(int reason);
    void onFragmentDeselected();
}
