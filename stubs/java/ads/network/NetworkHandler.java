package ads.network;

/**
 * Stand-in for the ad SDK's per-creative network handler, which reports clicks on a served
 * creative to its click callback.
 */
public class NetworkHandler {

    public interface ClickCallback {
    }

    public ClickCallback clickCallback;

    public void setClickCallback(ClickCallback callback) {
        clickCallback = callback;
    }
}
