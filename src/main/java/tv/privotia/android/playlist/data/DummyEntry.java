/*
 * An Entry built from URL, status and hash, with false as the fourth argument.
 */
package tv.privotia.android.playlist.data;

public class DummyEntry extends Entry {
	
	public DummyEntry(String url, int status, String hash) {
		super(url, status, hash, false);
	}
	
}
