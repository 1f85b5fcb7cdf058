/*
 * Checked exception extending Exception, built from a detail message and optionally a cause.
 */
package app.error;

public class SdkException extends Exception {
    public SdkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SdkException(String detailMessage) {
        super(detailMessage);
    }
}
