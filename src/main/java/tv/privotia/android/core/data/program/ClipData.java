/*
 * Holds the per-clip state written to and read from the realtime database for a slot, copied field
 * by field from a cached Clip; equals compares all five fields by value.
 */
package tv.privotia.android.core.data.program;

import tv.privotia.android.playlist.data.Clip;

public class ClipData {
    public int LastPos;
    public long LastViewDate;
    public boolean Deleted;
    public long CreationDate;
    public long LastPlayDate;

    // needed by firebase
    public ClipData() {}

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof ClipData
                && LastViewDate == ((ClipData) o).LastViewDate
                && LastPos == ((ClipData) o).LastPos
                && Deleted == ((ClipData) o).Deleted
                && CreationDate == ((ClipData) o).CreationDate
                && LastPlayDate == ((ClipData) o).LastPlayDate
                ;
    }

    public ClipData(Clip clip) {
        LastPos = clip.getLastPos();
        // LastViewDate takes the clip's first view date.
        LastViewDate = clip.getFirstViewDate();
        Deleted = clip.isDeleted();
        CreationDate = clip.getCreationDate();
        LastPlayDate = clip.getLastPlayDate();
    }
}
