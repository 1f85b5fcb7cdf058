package ads.mraid.controller;

/**
 * Stand-in for the ad SDK's MRAID controller of one ad: it holds the MRAID state.
 */
public class MraidController {

    public String state = "default";

    public String getState() {
        return state;
    }

    public void expand() {
        state = "expanded";
    }
}
