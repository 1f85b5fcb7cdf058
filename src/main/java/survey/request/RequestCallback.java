/*
 * Holds a ResponseData result and offers onStringValue and onLongValue hooks. Their bodies are
 * empty here, so they have no effect unless a subclass overrides them.
 */
package survey.request;

public class RequestCallback {

    public static RequestCallback create() {
        return new RequestCallback();
    }

    public ResponseData callbackData;

    public ResponseData getCallbackData() {
        return callbackData;
    }

    public void setCallbackData(ResponseData callbackData) {
        this.callbackData = callbackData;
    }

    public void onStringValue(String value) {
    }

    public void onLongValue(long timestamp) {
    }
}
