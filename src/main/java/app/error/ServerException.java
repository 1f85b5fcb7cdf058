/*
 * SdkException subtype whose constructors forward a detail message and, optionally, an underlying
 * cause.
 */
package app.error;

public class ServerException extends SdkException {
    public ServerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServerException(String detailMessage) {
        super(detailMessage);
    }
}
