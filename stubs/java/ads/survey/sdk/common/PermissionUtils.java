package ads.survey.sdk.common;

/**
 * Stand-in for nugg.ad's permission helper; only its error type is used.
 */
public final class PermissionUtils {

    public static class PermissionDeniedException extends Exception {
        public PermissionDeniedException(String message) {
            super(message);
        }
    }
}
