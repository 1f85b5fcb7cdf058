/*
 * Checked SdkException subtype that carries only a detail message.
 */
package app.error;

public class MotionException extends SdkException {
    public MotionException(String detailMessage) {
        super(detailMessage);
    }
}
