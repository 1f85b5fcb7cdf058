package tv.privotia.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's advertising id for all tests (robolectric.properties): Play services are not here,
 * so there is none (the app reads "") unless a test sets {@link #info} and clears it afterwards.
 */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

    public static volatile AdvertisingIdClient.Info info;

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return info;
    }
}
