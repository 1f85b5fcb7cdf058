/*
 * Clip data subclass whose constructor ignores the slot and passes null upward.
 */
package tv.privotia.android.gui.slot;

import tv.privotia.android.playlist.data.Slot;

public class ProviderList extends ClipData {
    public ProviderList(Slot slot) {
        super(null);
    }
}
