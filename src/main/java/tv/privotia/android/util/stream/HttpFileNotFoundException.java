/*
 * IOException raised when a stream request gets a status outside the accepted success range.
 */
package tv.privotia.android.util.stream;

import java.io.IOException;

public class HttpFileNotFoundException extends IOException {

	public HttpFileNotFoundException() {
		super();
	}

	public HttpFileNotFoundException(final String detailMessage) {
		super(detailMessage);
	}

}
