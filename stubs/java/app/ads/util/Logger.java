package app.ads.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's model helper that splits an ad's keyword string.
 */
public final class Logger {

    /**
     * "a, b;c" gives {"a", "b", "c"}; null or blank gives an empty array.
     */
    public static String[] split(String keywords) {
        List<String> list = new ArrayList<>();
        if (keywords != null) {
            for (String keyword : keywords.split("[,;]")) {
                if (keyword.trim().length() > 0) {
                    list.add(keyword.trim());
                }
            }
        }
        return list.toArray(new String[0]);
    }
}
