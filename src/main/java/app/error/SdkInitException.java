/*
 * SdkException subtype whose constructors forward a detail message and, optionally, an underlying
 * cause.
 */
package app.error;

public class SdkInitException extends SdkException {

    public SdkInitException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    public SdkInitException(String detailMessage) {
        super(detailMessage);
    }
}
