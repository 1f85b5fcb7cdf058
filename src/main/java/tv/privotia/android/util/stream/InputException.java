/*
 * Checked exception for refused stream reads and wrapped read failures.
 */
package tv.privotia.android.util.stream;

public class InputException extends Exception {

	public InputException(final String detailMessage) {
		super(detailMessage);
	}

}
