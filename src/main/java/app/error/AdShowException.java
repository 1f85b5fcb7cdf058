/*
 * Checked SdkException subtype that carries only a detail message.
 */
package app.error;

public class AdShowException extends SdkException {
    public AdShowException(String detailMessage) {
        super(detailMessage);
    }
}
