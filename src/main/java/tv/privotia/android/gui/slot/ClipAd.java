/*
 * An ad entry that adds no state of its own; its constructor passes null to the ClipData
 * constructor.
 */
package tv.privotia.android.gui.slot;

public class ClipAd extends ClipData {
    public ClipAd() {
        super(null);
    }
}
