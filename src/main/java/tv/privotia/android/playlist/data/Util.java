/*
 * Null-tolerant equality: both null counts as equal, and an exception thrown by equals counts as
 * unequal.
 */
package tv.privotia.android.playlist.data;

public class Util {
    public static boolean equals(Object value, Object value2) {
        if (value == null) {
            return value2 == null;
        }
        try {
            return value.equals(value2);
        } catch (Exception ignored) {
        }
        return false;
    }
}
