/*
 * Signs in or registers an email account against the main backend over HTTP and leaves the outcome
 * in public fields that callers read once the call returns. The constructor stores the
 * credentials. doCheck sends them to /emlogin. doReg sends them to /emchange when the cached props
 * already hold a valid pid, and to /emreg otherwise. Both methods block on a synchronous OkHttp
 * call and parse a JSON reply whose code field decides between storing a token, recording an error
 * code or throwing IOException.
 */
package tv.privotia.android.api.auth;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.OkHttpHelper;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.ServerConfig;

public class EmailLoginProvider {
	public static String TAG = "EmailLoginProvider";

	/**
	 * Written only when the server answers with one of the codes a method records; success and
	 * non-2xx replies leave it untouched.
	 */
	public int mErrorCode;
	public String mEmail;
	public String mPassword;
	/**
	 * Filled from the reply's token field when the reply's code is 0.
	 */
	public String mToken;
	public boolean mSuccess;
	public boolean mEmailChange; // doReg changed this device's account (/emchange), no new account
	
	public EmailLoginProvider(String emailAddress, String password) {
		super();
		this.mEmail = emailAddress;
		this.mPassword = password;
	}

	public void doCheck() throws IOException {
		String serverURL = ServerConfig.getUrlMainBe() + "/emlogin";

		// Cleared first so that a non-2xx reply or a thrown exception reads as unsuccessful.
		mSuccess = false;
		
		HttpUrl url = HttpUrl.parse(serverURL);

		if (url == null) {
			throw new IOException("Invalid URL");
		}

		HttpUrl.Builder builder = url.newBuilder();
		builder.addQueryParameter("email", mEmail);
		builder.addQueryParameter("pwd", mPassword);
		builder.addQueryParameter("mandant", "privotia");

		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(builder.build());
		Request request = requestBuilder.build();
		
		Response response = FirebasePerfOkHttpClient.execute(OkHttpHelper.getOkHttpClient().newCall(request));
		try {

		// A non-2xx status throws nothing: the method returns with mSuccess false and mErrorCode
		// unchanged.
		if (response.isSuccessful()) { // HTTP-Code 2xx -> everything OK
			ResponseBody body = response.body();
			if (body != null) {
				try {
					JSONObject data = new JSONObject(body.string());
					// When the reply has no code field, 99 stays in place, matches neither branch
					// below and ends in IOException "Server Error (99)".
					int statusCode = 99;
                    if (data.has("code")) {
                        statusCode = data.getInt("code");
                    }
					
					if (statusCode == 0) {
						mSuccess = true;
						// getString throws JSONException when the token is absent, which the catch
						// below turns into the wrong-format IOException.
						mToken = data.getString("token");
					} else if (statusCode == 2 || statusCode == 3) {
						mErrorCode = statusCode;						
					} else {
						throw new IOException("Server Error (" + statusCode + ")");
					}
				} catch (JSONException e) {
					throw new IOException("Server Error (Wrong Format)", e);
				}
			} else {
				throw new IOException("Empty Body");
			}
		}
		} finally {
			// Runs on every path, including the exceptions thrown above, so the connection is
			// released even when parsing fails.
			response.close();
		}
	}
	
	public void doReg() throws IOException {
		String serverURL = null;

		mSuccess = false;
		serverURL = ServerConfig.getUrlMainBe();

        // A valid cached pid selects both the endpoint and the parameter set below.
        boolean pidAvailable = App.isPidValid(Cache.getProps().getPid());
        mEmailChange = pidAvailable;
        if (pidAvailable) {
            serverURL += "/emchange";
        } else {
            serverURL += "/emreg";
        }

		HttpUrl url = HttpUrl.parse(serverURL);
		if (url == null)
			throw new IOException("Invalid URL");

		HttpUrl.Builder builder = url.newBuilder();
		if (pidAvailable == true) {
			builder.addQueryParameter("newemail", mEmail);
			builder.addQueryParameter("pwd", mPassword);
			builder.addQueryParameter("pid", Cache.getProps().getPid());
			// OkHttp writes a null value as the bare name json with no equals sign.
			builder.addQueryParameter("json", null); // request a JSON response
		} else {
			String platform;
			// The TV build reports ANDROID_TV and every other build reports ANDROID.
			if (AppConfiguration.getInstance().isTvApp()) {
				platform = "ANDROID_TV";
			} else {
				platform = "ANDROID";
			}
			builder.addQueryParameter("email", mEmail);
			builder.addQueryParameter("pwd", mPassword);
			builder.addQueryParameter("mandant", "privotia");
			builder.addQueryParameter("platform", platform);
			builder.addQueryParameter("json", null); // request a JSON response
		}
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(builder.build());
		Request request = requestBuilder.build();
		
		Response response = FirebasePerfOkHttpClient.execute(OkHttpHelper.getOkHttpClient().newCall(request));
		try {

		if (response.isSuccessful()) { // HTTP-Code 2xx -> everything OK
			try {
				ResponseBody body = response.body();
				if (body != null) {
					JSONObject data = new JSONObject(body.string());
					int statusCode = 99;
                    if (data.has("code")) {
                        statusCode = data.getInt("code");
                    }
					
					if (statusCode == 0) {
						mSuccess = true;
						mToken = data.getString("token");
					} else if (statusCode == 1 || statusCode == 3 || statusCode == 4 || statusCode == 5 || statusCode == 50) {
						mErrorCode = statusCode;
					} else {
						throw new IOException("Server Error (" + statusCode + ")");
					}
				} else {
					throw new IOException("Empty Body");
				}
			} catch (JSONException e) {
				throw new IOException("Server Error (Wrong Format)", e);
			}
		}
		} finally {
			response.close();
		}
	} 

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getToken() {
		return mToken;
	}

	public boolean isSuccess() {
		return mSuccess;
	}
}
