/*
 * Downloads the privacy policy sections as JSON on a background thread, picks the entry for the
 * device language, and shows it as HTML in a WebView of the given activity, with toggle buttons
 * for tracking services. doInBackground fetches the array and parses it with Gson. onPostExecute
 * selects an entry, renders it through buildHtml and installs a WebViewClient that intercepts
 * dailymeprivacy: links. A click on such a link flips the stored opt-out flag and loads
 * about:blank, and the following onPageFinished rebuilds the HTML so the button shows the new
 * state. The activity passed to execute is stored in mPrivacyPolicyActiviy and is used by every
 * later step.
 */
package tv.privotia.android.gui.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.infonline.lib.IOLSession;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.OkHttpHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.nuggad.NuggAdHelper;

/**
 * The result is the raw entry array, or null when neither download attempt produced a parsed body.
 */
public class LoadPrivacyTask extends AsyncTask<Activity, Void, LoadPrivacyTask.PrivacyEntry[]> {
    /**
     * Set from the first execute argument in doInBackground. buildHtml, the not-loaded dialog and
     * the WebView lookup all read it afterwards, so the task must be started with the activity as
     * its parameter.
     */
    @SuppressLint("StaticFieldLeak")
    public Activity mPrivacyPolicyActiviy;
    /**
     * Non-null only between a toggle-link click and the next onPageFinished, so it works as the
     * signal to rebuild the page. Its value (agof, nuggad or firebase) names the clicked section.
     */
    public String mAnchor = null;

    /**
     * Concatenates the entry's sections in a fixed order: frameStart, start, agof, nuggad,
     * firebase, end, frameEnd. Any null section is skipped, so a field missing from the JSON
     * simply drops out of the page.
     */
    private String buildHtml(PrivacyEntry privacyEntry) {
        StringBuilder sb = new StringBuilder();
        String txtEnabled = mPrivacyPolicyActiviy.getResources().getString(R.string.privacy_enable_button_text);
        String txtDisabled = mPrivacyPolicyActiviy.getResources().getString(R.string.privacy_disable_button_text);

        if(privacyEntry.frameStart != null)
            sb.append(privacyEntry.frameStart);
        if(privacyEntry.start != null) {
            // On the TV app the mailto link is replaced by a plain anchor with the same address,
            // so the address shows as text without a mailto target.
            if(AppConfiguration.getInstance().isTvApp())
                sb.append(privacyEntry.start.replace("<a href=\"mailto:privacy@mail.example\">privacy@mail.example</a>", "<a>privacy@mail.example</a>"));
            else
                sb.append(privacyEntry.start);
        }
        // The AGOF block appears only when the configuration uses INFOnline and the JSON supplies
        // text for it. The button offers the opposite of the current state: if the user disabled
        // AGOF, the link is enableAgof with the enable label, otherwise disableAgof with the
        // disable label.
        if(AppConfiguration.getInstance().isUseInfOnline() && privacyEntry.agof != null) {
            sb.append(privacyEntry.agof);
            if(Cache.getProps().isUserDisableAgof())
                sb.append("<br/><p style=\"text-align:center\"><a name=\"agof\" class=\"button\" href=\"dailymeprivacy://enableAgof\">").append(txtEnabled).append("</a></p><br />");
            else
                sb.append("<br/><p style=\"text-align:center\"><a name=\"agof\" class=\"button\" href=\"dailymeprivacy://disableAgof\">").append(txtDisabled).append("</a></p><br />");
        }

        // Same pattern for nuggad, gated by the NuggAd configuration flag and driven by
        // NuggAdHelper's opt-out state.
        if(AppConfiguration.getInstance().isUseNuggAd() && privacyEntry.nuggad != null) {
            sb.append(privacyEntry.nuggad);
            if(NuggAdHelper.isUserOptOut())
                sb.append("<br/><p style=\"text-align:center\"><a name=\"nuggad\" class=\"button\" href=\"dailymeprivacy://enableNuggad\">").append(txtEnabled).append("</a></p><br />");
            else
                sb.append("<br/><p style=\"text-align:center\"><a name=\"nuggad\" class=\"button\" href=\"dailymeprivacy://disableNuggad\">").append(txtDisabled).append("</a></p><br />");
        }

        // The Firebase block has no configuration gate and appears whenever the JSON contains it.
        // Its button is chosen from the stored Firebase opt-out preference.
        if(privacyEntry.firebase != null) {
            sb.append(privacyEntry.firebase);
            if(PreferenceManager.isKeyFirebaseOptout())
                sb.append("<br/><p style=\"text-align:center\"><a name=\"firebase\" class=\"button\" href=\"dailymeprivacy://enableFirebaseAnalytics\">").append(txtEnabled).append("</a></p><br />");
            else
                sb.append("<br/><p style=\"text-align:center\"><a name=\"firebase\" class=\"button\" href=\"dailymeprivacy://disableFirebaseAnalytics\">").append(txtDisabled).append("</a></p><br />");
        }

        if(privacyEntry.end != null)
            sb.append(privacyEntry.end);
        if(privacyEntry.frameEnd != null)
            sb.append(privacyEntry.frameEnd);

        return sb.toString();
    }

    /**
     * Does nothing if the activity is already finishing. Otherwise the dialog cannot be cancelled,
     * so its single button is the only way out, and that button closes the activity.
     */
    private void showNotLoadedDlg(final Activity activity) {
        if (activity.isFinishing())
            return;

        // not loaded: closing the dialog finishes the activity
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_not_loaded_dlg_title)
                .setMessage(R.string.privacy_not_loaded_dlg_msg)
                .setCancelable(false);

        builder.setPositiveButton(R.string.privacy_not_loaded_dlg_msg_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the URL from the configured mandant, runs the request through the Firebase
     * Performance wrapper, and streams the body straight into Gson as a PrivacyEntry array.
     */
    @Override
    public PrivacyEntry[] doInBackground(Activity... params) {
        mPrivacyPolicyActiviy = params[0];

        Response response = null;
        Request.Builder requestBuilder;
        try {
            HttpUrl baseUrl = HttpUrl.parse("https://img.cdn.example/media/privacy/" + AppConfiguration.getInstance().getMandant() + "/0/privacy_android.json");
            if (baseUrl != null) {
                HttpUrl.Builder urlBuilder = baseUrl.newBuilder();
                requestBuilder = new Request.Builder();
                requestBuilder.url(urlBuilder.build());
                Request request = requestBuilder.build();
                Call call = OkHttpHelper.getOkHttpClient().newCall(request);
                response = FirebasePerfOkHttpClient.execute(call);
                // A non-success status or missing body throws nothing, so it skips the retry and
                // ends with null.
                if (response.isSuccessful()) {
                    // parse the privacy entries
                    ResponseBody responseBody = response.body();

                    if (responseBody != null) {
                        Gson gson = new Gson();

                        InputStream inputStream = responseBody.byteStream();
                        InputStreamReader reader = new InputStreamReader(inputStream);
                        JsonReader jsonReader = new JsonReader(reader);

                        PrivacyEntry[] privacyEntries = gson.fromJson(jsonReader, PrivacyEntry[].class);

                        return privacyEntries;
                    }
                }
            }
        } catch(Exception e) {
            // Only an exception triggers the second attempt. The first response is closed and
            // cleared beforehand so that finally does not close it twice and the retry's response
            // can take its place.
            if (response != null)
                response.close();
            response = null;
            // retry once
            try {
                HttpUrl baseUrl = HttpUrl.parse("https://img.cdn.example/media/privacy/" + AppConfiguration.getInstance().getMandant() + "/0/privacy_android.json");
                if (baseUrl != null) {
                    HttpUrl.Builder urlBuilder = baseUrl.newBuilder();
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(urlBuilder.build());
                    Request request = requestBuilder.build();
                    Call call = OkHttpHelper.getOkHttpClient().newCall(request);
                    response = FirebasePerfOkHttpClient.execute(call);
                    if (response.isSuccessful()) {
                        // parse the privacy entries
                        ResponseBody responseBody = response.body();

                        if (responseBody != null) {
                            Gson gson = new Gson();

                            InputStream inputStream = responseBody.byteStream();
                            InputStreamReader reader = new InputStreamReader(inputStream);
                            JsonReader jsonReader = new JsonReader(reader);

                            PrivacyEntry[] privacyEntries = gson.fromJson(jsonReader, PrivacyEntry[].class);

                            return privacyEntries;
                        }
                    }
                }

            } catch (Exception e2) {
                // not needed here
            }
        } finally {
            // Closes whichever response is still held, including after a successful return, since
            // Gson has read the whole array by then.
            if (response != null)
                response.close();
        }

        // A null result here makes onPostExecute show the not-loaded dialog.
        return null;
    }

    @Override
    public void onPostExecute(PrivacyEntry[] array) {
        // Both null and an empty JSON array count as a failed load.
        if (array == null || array.length <= 0) {
            // problem loading
            showNotLoadedDlg(mPrivacyPolicyActiviy);
        } else {
            // The first entry is the fallback when the app is not multi-language or no entry
            // matches.
            PrivacyEntry entry = array[0];

            if (AppConfiguration.getInstance().isMultiLanguage()) {
                // The language code is upper-cased before comparing, e.g. a German device gives
                // "de" → "DE", so entries must carry upper-case codes to match. The first match
                // wins.
                String locale = Locale.getDefault().getLanguage().toUpperCase();
                for (PrivacyEntry e : array) {
                    if (e.language != null && e.language.equals(locale)) {
                        entry = e;
                        break;
                    }
                }
            }

            final PrivacyEntry entryReference = entry;
            final WebView text = (WebView) mPrivacyPolicyActiviy.findViewById(R.id.textStart);
            text.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    // Reacts only after a toggle: the toggle loaded about:blank, and when that
                    // finishes the page is rebuilt with the new state. Clearing mAnchor keeps the
                    // rebuilt page's own onPageFinished from rebuilding again.
                    if(mAnchor != null) {
                        text.loadData(buildHtml(entryReference), "text/html; charset=UTF-8", null);
                        mAnchor = null;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // URLs under this prefix are left to the WebView. Every other URL is consumed
                    // by the final return true, so ordinary links never navigate away from the
                    // policy.
                    if(url.startsWith("http://dummy.app.example/"))
                        return false;
                    if(url.startsWith("dailymeprivacy://enableAgof")) {
                        mAnchor = "agof";
                        Cache.getProps().setUserDisableAgof(false);
                    }
                    else if(url.startsWith("dailymeprivacy://disableAgof")) {
                        mAnchor = "agof";
                        Cache.getProps().setUserDisableAgof(true);
                        // Disabling AGOF also ends the current INFOnline session right away.
                        IOLSession.terminateSession();
                    }
                    else if(url.startsWith("dailymeprivacy://enableNuggad")) {
                        mAnchor = "nuggad";
                        NuggAdHelper.setUserOptOut(false);
                    }
                    else if(url.startsWith("dailymeprivacy://disableNuggad")) {
                        mAnchor = "nuggad";
                        NuggAdHelper.setUserOptOut(true);
                    }
                    else if(url.startsWith("dailymeprivacy://enableFirebaseAnalytics")) {
                        mAnchor = "firebase";
                        // Firebase toggles change the live collection flag and also persist the
                        // opt-out, so buildHtml picks the matching button on the rebuild.
                        FirebaseAnalytics.getInstance(mPrivacyPolicyActiviy).setAnalyticsCollectionEnabled(true);
                        PreferenceManager.setKeyFirebaseOptout(false);
                    }
                    else if(url.startsWith("dailymeprivacy://disableFirebaseAnalytics")) {
                        mAnchor = "firebase";
                        FirebaseAnalytics.getInstance(mPrivacyPolicyActiviy).setAnalyticsCollectionEnabled(false);
                        PreferenceManager.setKeyFirebaseOptout(true);
                    }

                    // Any dailymeprivacy: URL causes a blank load, including one not matched
                    // above. Such an unmatched URL sets no mAnchor itself, so a rebuild follows
                    // only if one was already pending.
                    if(url.startsWith("dailymeprivacy:")) {
                        text.loadUrl("about:blank");
                    }
                    return true;
                }
            });
            text.loadData(buildHtml(entry), "text/html; charset=UTF-8", null);

            // Recorded only on a successful load, after the content has been handed to the
            // WebView.
            PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
        }
    }

    /**
     * Gson target for one array element, so the field names must match the JSON keys. Each string
     * is an HTML fragment inserted verbatim by buildHtml, and language selects among entries in
     * multi-language apps.
     */
    static public class PrivacyEntry {
        public String language;
        public String frameStart;
        public String frameEnd;
        public String start;
        public String agof;
        public String nuggad;
        public String firebase;
        public String end;
    }
}
