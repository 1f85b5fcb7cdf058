/*
 * Checked SdkException subtype that carries only a detail message.
 */
package app.error;

public class AdLoadException extends SdkException {
    public AdLoadException(String detailMessage) {
        super(detailMessage);
    }
}
