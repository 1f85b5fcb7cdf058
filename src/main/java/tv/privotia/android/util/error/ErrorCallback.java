package tv.privotia.android.util.error;

/**
 * Every callback class needs to implement this error callback to get any
 * error of the application.
 * After registering with the error handler this callback will be used. 
 * Please unregister as quick as possible.
 * 
 */
public interface ErrorCallback {
	
	/**
	 * Gets called if any error occurs while application is downloading,
	 * configuring or preparing.
	 * Display this error to the user.
	 * @param error Description of the error.
	 */
	public void onError(Error error);
}
