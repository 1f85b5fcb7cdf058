/*
 * Builds registration, activation and id-lookup URLs from app configuration and device state,
 * sends each one through callServer, and turns the replies into result strings, a parsed cid or
 * stored preferences. callServer runs the request on its own thread and blocks the caller for up
 * to 30 seconds on a shared monitor. It then copies the outcome into the static connected and
 * result fields, so those hold whatever the latest call produced. Install-referrer handling works
 * in two steps: setInstallReferrer stores a normalized utm query in preferences, and
 * registerWithoutPhoneNr later appends it and reads the group back with
 * getGroupFromInstallReferrer.
 */
package tv.privotia.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.gui.util.FirebaseHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.stream.ContentStream;
import tv.privotia.android.util.stream.StreamProvider;

public class UserRegistration {

    /**
     * Preference keys under which registerAdIds records the ids after the server accepts them, or
     * directly when both ids are empty strings.
     */
    public static final String SP_KEY_REGISTERED_AD_ID = "SP_REGISTERED_AD_ID";
    public static final String SP_KEY_REGISTERED_APPBOY_ID = "SP_REGISTERED_APPBOY_ID";

    /**
     * Both fields are overwritten by every callServer call. connected tells whether the last
     * response body was fully read, and result holds its text, or "98" when it was not. The
     * initial values stand only until the first call.
     */
    public static boolean connected = false;
    public static String result = "99";

    /**
     * akey is appended directly after the configured prefix, and the next parameter starts with an
     * ampersand, so the prefix must already contain the query start and the parameter name for the
     * key. The raw server reply is returned unchanged, including "98" on failure.
     */
    public static String activateWithoutPhoneNr(String akey) throws Exception{
        String platform = "ANDROID";
        if (AppConfiguration.getInstance().isTvApp()) {
            platform = "ANDROID_TV";
        }

        String mandant = AppConfiguration.getInstance().getMandant();

        String urlP = ServerConfig.getUrlActivateWithoutPhonenr();
        String url = urlP + akey + "&mandant=" + mandant +
                "&cversion=" + AppConfiguration.getInstance().getVersionName() +
                "&tab=" + HoneycombUtil.isTabletAsInt() +
                "&platform=" + platform;

        return callServer(url);
    }

    /**
     * Query parameters are added in layers so that a failing step can fall back to a shorter URL.
     * groupId adds gid only when it is 0 or more. A non-null installGroup takes precedence over
     * both the stored install referrer and the remote-config A/B default group.
     */
    public static String registerWithoutPhoneNr(int groupId, String installGroup) throws Exception{
        String platform = "ANDROID";
        if (AppConfiguration.getInstance().isTvApp()) {
            platform = "ANDROID_TV";
        }

        String appVersionName = AppConfiguration.getInstance().getVersionName();
        String mandant = AppConfiguration.getInstance().getMandant();

        String urlP = ServerConfig.getUrlRegisterWithoutPhonenr();
        // baseUrl holds only the mandatory parameters plus gid. It is the fallback when an
        // optional step throws, and the URL of the second attempt when the first reply is too
        // short.
        String baseUrl = urlP
                + "?platform=" + platform
                + "&devicename=" + Build.DEVICE
                + "&mandant=" + mandant
                + "&cversion=" + appVersionName
                + "&tab=" + HoneycombUtil.isTabletAsInt();

        if (groupId > -1) {
            baseUrl += "&gid=" + groupId;
        }

        String url = baseUrl;
        if (installGroup != null) {
            url += "&utm_medium=group&utm_content=" + installGroup;
        }

        String installReferrerParam = null;
        try {
            // The promocode is consumed: it is cleared as soon as it is added, before the request
            // is sent, so a later registration does not send it again even if this one fails.
            if (AppInfoController.getPromocode() != null && AppInfoController.getPromocode().length() > 0){
                url += "&promocode=" + AppInfoController.getPromocode();
                AppInfoController.setPromocode(null);
            }

            // The stored referrer is already a query fragment in the form
            // utm_medium=group&utm_content=7, so it is appended after a single ampersand.
            if (installGroup == null) {
                installReferrerParam = PreferenceManager.getInstallReferrerKey();
                if (installReferrerParam != null) {
                    url += "&" + installReferrerParam;
                }
            }
        }
        catch (Exception e) {
            // Any exception in this block discards every optional parameter added so far,
            // including installGroup's, and restarts from baseUrl.
            url = baseUrl;
        }

        // The remote-config default group is used only when neither an explicit group nor a stored
        // referrer exists, and only when Firebase is enabled in the configuration.
        if (installGroup == null && installReferrerParam == null) {
            String abTestDefaultGroup = null;
            if (AppConfiguration.getInstance().isUseFirebase()) {
                abTestDefaultGroup = RemoteConfig.getInstance().getAbTestDefaultGroup();
            }
            if (abTestDefaultGroup != null) {
                url += "&utm_medium=group&utm_content=" + abTestDefaultGroup;
            }
        }

        String result = callServer(url);
        // A reply longer than three characters counts as success, which excludes the "98" failure
        // code. On success the effective group is reported as a Firebase user property: it comes
        // from the referrer when one was sent, otherwise from installGroup. On failure the request
        // is repeated once with baseUrl, and that reply is returned as it is.
        if (result != null && result.length() > 3) {
            String theInstallGroup = installGroup;

            if (installReferrerParam != null) {
                theInstallGroup = getGroupFromInstallReferrer(installReferrerParam);
            }

            if (theInstallGroup != null) {
                FirebaseHelper.setUserPropertyInstallGroup(theInstallGroup);
            }
        } else {
            // retry with the plain registration url
            result = callServer(baseUrl);
        }

        return result;
    }

    /**
     * Does nothing without a stored pid. If either id is non-empty, it sends both to the server
     * and records them locally only after a JSON reply whose state is "success". When both are
     * empty strings, no request is made and the empty values are stored directly.
     */
    public static void registerAdIds(String googleAdvertisingId, String appbotId) {
        if (Cache.getProps().getPid() == null || Cache.getProps().getPid().length() == 0) {
            return;
        }

        String responseStr = "";
        if (!"".equals(googleAdvertisingId) || !"".equals(appbotId)) {
            String urlRAddressP = ServerConfig.getUrlAdIdRegistration();
            String platform = "ANDROID";
            if (AppConfiguration.getInstance().isTvApp()) {
                platform = "ANDROID_TV";
            }

            // Placeholders in the configured URL template are replaced literally, so a template
            // that lacks a placeholder simply leaves that value out of the request.
            urlRAddressP = urlRAddressP.replace("{pid}", Cache.getProps().getPid());
            urlRAddressP = urlRAddressP.replace("{tab}", DeviceInfoController.isTablet() ? "1" : "0");
            urlRAddressP = urlRAddressP.replace("{adid}", googleAdvertisingId);
            urlRAddressP = urlRAddressP.replace("{appboyid}", appbotId);
            urlRAddressP = urlRAddressP.replace("{platform}", platform);

            // A thrown failure leaves responseStr empty, and a "98" reply fails JSON parsing. In
            // either case nothing is stored, so a later call sends the ids again.
            try {
                responseStr = UserRegistration.callServer(urlRAddressP);
            } catch (Exception ignore) {}


            if (responseStr != null && responseStr.length() > 0) {
                try {
                    JSONObject jsonObj = new JSONObject(responseStr);
                    if (jsonObj.has("state") && jsonObj.get("state").equals("success")) {
                        PreferenceManager.putString(SP_KEY_REGISTERED_AD_ID, googleAdvertisingId);
                        PreferenceManager.putString(SP_KEY_REGISTERED_APPBOY_ID, appbotId);
                    }
                } catch (JSONException e) {
                }
            }
        } else {
            PreferenceManager.putString(SP_KEY_REGISTERED_AD_ID, googleAdvertisingId);
            PreferenceManager.putString(SP_KEY_REGISTERED_APPBOY_ID, appbotId);
        }
    }


    /**
     * Uses the same query layout as activateWithoutPhoneNr and extracts the answer with parseCID.
     * The return value is the cid text, an error element's text, or an empty string when the reply
     * is not parseable XML, such as "98".
     */
    public static String getCID(String akey) throws Exception{
        String platform = "ANDROID";
        if (AppConfiguration.getInstance().isTvApp()) {
            platform = "ANDROID_TV";
        }

        String mandant = AppConfiguration.getInstance().getMandant();

        String urlP = ServerConfig.getUrlCid();
        String url = urlP + akey + "&mandant=" + mandant +
                "&cversion=" + AppConfiguration.getInstance().getVersionName() +
                "&tab=" + HoneycombUtil.isTabletAsInt() +
                "&platform=" + platform;

        String result = callServer(url);

        String cid = parseCID(result);
        return cid;
    }

    /**
     * Worker thread for callServer. contentStream is exposed so the waiting caller can close a
     * stream that is still open after a timeout.
     */
    public static class MyWaitThread extends Thread {
        public ContentStream contentStream;

        public MyWaitThread() {
            super(MyWaitThread.class.getSimpleName());
        }

        public ContentStream getContentStream() {
            return contentStream;
        }
    }

    /**
     * A worker thread reads the whole body into memory and publishes its outcome under waitObject,
     * while the caller waits on the same monitor for at most 30 seconds. Returns the UTF-8 body on
     * success, and "98" whenever the body was not fully read in time, including timeouts, a null
     * stream and exceptions.
     */
    public static String callServer(String url) throws Exception{
        // Single-element arrays let the anonymous thread write results back, because locals
        // captured by an inner class must be effectively final.
        final boolean[] callConnected = {false};
        final boolean[] callDone = {false};
        final String[] callResult = {"99"};

        Object waitObject = new Object();
        MyWaitThread myThread = new MyWaitThread() {
            @Override
            public void run() {
                String localResult = null;
                boolean localConnected = false;
                try {
                    contentStream = null;

                    contentStream = StreamProvider.connect(url, 0, false);

                    if (contentStream != null) {
                        byte[] buffer = new byte[128 * 1024];
                        int read;
                        ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
                        // getData returns -1 at the end of the stream. Each chunk of up to 128 KiB
                        // is appended, so the complete response is buffered before it is decoded.
                        while ((read = contentStream.getData(buffer, true)) != -1) {
                            resultBytes.write(buffer, 0, read);
                        }

                        localResult = new String(resultBytes.toByteArray(), "UTF-8");
                        localConnected = true;
                    }else {
                        localResult = null;
                    }
                }
                catch (SSLException ex) {
                    // An SSL failure sets the plain-HTTP preference and then reports failure; this
                    // call itself is not retried.
                    PreferenceManager.setUsePlainHttp(true);

                    localResult = null;
                }
                catch (Exception ex) {
                    localResult = null;
                }
                finally {
                    if (contentStream != null) {
                        contentStream.close();
                    }

                    // The results, callDone and notify are all handled while holding waitObject.
                    // Because the waiter checks callDone under the same lock, it cannot miss the
                    // signal, even when the worker finishes before the wait begins.
                    synchronized (waitObject) {
                        callResult[0] = localResult;
                        callConnected[0] = localConnected;
                        callDone[0] = true;
                        waitObject.notify();
                    }
                }
            }
        };
        myThread.start();

        String callResultStr;
        boolean callConnectedFlag;
        // The loop re-checks callDone after every wakeup, which absorbs spurious wakeups. It
        // recomputes the remaining time from a fixed deadline: a wakeup after 12 s leaves 18 s, so
        // the total wait stays near 30 s.
        long deadline = System.currentTimeMillis() + 30000L;
        synchronized (waitObject) {
            long remaining = 30000L;
            while (!callDone[0] && remaining > 0) {
                waitObject.wait(remaining);
                remaining = deadline - System.currentTimeMillis();
            }
            callResultStr = callResult[0];
            callConnectedFlag = callConnected[0];
        }

        // After a timeout the worker may still be running, so its stream is closed to end the
        // read. Anything the worker publishes later cannot change this call's return value,
        // because the locals were already copied.
        if (!callConnectedFlag){
            callResultStr = "98";
            if (myThread.getContentStream() != null){
                myThread.getContentStream().close();
            }
        }

        // The static fields are overwritten with this call's outcome for code that reads them
        // afterwards.
        connected = callConnectedFlag;
        result = callResultStr;
        return callResultStr;
    }

    /**
     * Parses the reply as XML and refuses DOCTYPE declarations where the parser supports that
     * feature. The first child text of each cid element is taken, then that of each error element,
     * so an error overrides any cid; for example <r><cid>A1</cid></r> yields A1. An empty string
     * comes back when parsing fails before either element is read, or when neither element exists.
     */
    public static String parseCID(String xmlStr) {
        String result = "";

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // the response must not pull in external entities
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignore) {}
            DocumentBuilder db = dbf.newDocumentBuilder();

            db.isValidating();

            Document doc = db.parse(new InputSource(new StringReader(xmlStr)));
            doc.getDocumentElement().normalize();


            NodeList nlCid = doc.getElementsByTagName("cid");
            for (int i = 0; i < nlCid.getLength(); i++) {
                result = nlCid.item(i).getChildNodes().item(0).getNodeValue();
            }

            NodeList nlError = doc.getElementsByTagName("error");
            for (int i = 0; i < nlError.getLength(); i++) {
                result = nlError.item(i).getChildNodes().item(0).getNodeValue();
            }

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * The referrer fragment is attached to a real base URL only so that Uri can parse its query.
     * Returns utm_content, or null when that parameter is absent.
     */
    public static String getGroupFromInstallReferrer(String installReferrer) {
        Uri uri = Uri.parse(ServerConfig.getUrlRegisterWithoutPhonenr() + "?" + installReferrer);
        String groupNr = uri.getQueryParameter("utm_content");

        return groupNr;
    }

    /**
     * Wraps the raw parameter string in the same base URL so that the Uri overload can read its
     * query parameters.
     */
    public static void setInstallReferrer(Context context, String strParams) {
        setInstallReferrer(context, Uri.parse(ServerConfig.getUrlRegisterWithoutPhonenr() + "?" + strParams));
    }

    /**
     * Accepts utm_medium=group with the value in utm_content, or groupc with the value in
     * utm_campaign, and always stores it in the group form. For example
     * utm_medium=groupc&utm_campaign=5 is saved as utm_medium=group&utm_content=5. Any other
     * medium, or a missing value, stores nothing.
     */
    public static void setInstallReferrer(Context context, Uri uri) {
        if (uri != null) {
            String utmMedium = uri.getQueryParameter("utm_medium");
            String utmContent = null;
            if ("group".equals(utmMedium)) {
                utmContent = uri.getQueryParameter("utm_content");
            } else if ("groupc".equals(utmMedium)) {
                utmContent = uri.getQueryParameter("utm_campaign");
            }

            if (utmMedium != null && utmContent != null) {
               String installReferrer = "utm_medium=group&utm_content=" + utmContent;
               PreferenceManager.setInstallReferrerKey(context, installReferrer);
            }
        }
    }
}
