/*
 * An IllegalStateException subtype whose four constructors pass the message and cause straight
 * through to the parent constructors.
 */
package tv.privotia.android.api;

public class NotInitializedException extends IllegalStateException {

 	public static String TAG = "*privotia*";

	public NotInitializedException() {
		super();
	}

	public NotInitializedException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NotInitializedException(final String detailMessage) {
		super(detailMessage);
	}

	public NotInitializedException(final Throwable throwable) {
		super(throwable);
	}

}
