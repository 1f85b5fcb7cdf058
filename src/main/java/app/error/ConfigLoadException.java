/*
 * Checked SdkException subtype that carries only a detail message.
 */
package app.error;

public class ConfigLoadException extends SdkException {
    public ConfigLoadException(String detailMessage) {
        super(detailMessage);
    }
}
