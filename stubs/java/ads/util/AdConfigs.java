package ads.util;

import android.content.Context;

/**
 * Stand-in for the ad SDK's shared configuration: site id and ad server set once at start-up, and
 * the logging switch.
 */
public class AdConfigs {

    public static final AdConfigs INSTANCE = new AdConfigs();

    public Context context;
    public int siteId;
    public String baseUrl;
    public boolean loggingEnabled;

    public static AdConfigs getConfig() {
        return INSTANCE;
    }

    public void configure(Context context, int siteId, String baseUrl) throws ConfigurationException {
        if (context == null || siteId <= 0 || baseUrl == null || baseUrl.isEmpty()) {
            throw new ConfigurationException("Invalid ad configuration: site " + siteId + ", " + baseUrl);
        }
        this.context = context;
        this.siteId = siteId;
        this.baseUrl = baseUrl;
    }

    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }
    }
}
