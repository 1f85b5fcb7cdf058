package tv.privotia.android.playlist.data;

import java.util.Comparator;

/**
 * Compares two clips by the position of the clips in the slot;
 * null clips are sorted last
 * 
 */
public class ClipComparator implements Comparator<Clip> {

	@Override
	public int compare(Clip clip1, Clip clip2) {
		// Ascending posInSlot; equal positions compare as 0.
		if (clip1 != null && clip2 != null) {
			if (clip1.getPosInSlot() == clip2.getPosInSlot()) {
				return 0;
			} else if (clip1.getPosInSlot() > clip2.getPosInSlot()) {
				return 1;
			} else {
				return -1;
			}
		}
		// Two nulls are equal; a single null sorts after any clip.
		if (clip1 == clip2) {
			return 0;
		} else if (clip1 == null) {
			return 1;
		}
		return -1;
	}

}
