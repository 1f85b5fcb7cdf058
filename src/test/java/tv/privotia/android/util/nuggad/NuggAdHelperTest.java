package tv.privotia.android.util.nuggad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.survey.SurveyController;
import ads.survey.sdk.common.DisclaimerHelper;
import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.StateController.AdType;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.smartclip.OpenVastClipAdLoader;
import tv.privotia.android.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class NuggAdHelperTest {

    @Test
    public void predictionIsStoredAndSentInTheVastUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadController.getDownloadController().stopDownload();
        TestBackend.sync("101");
        NuggAdHelper.getNewPrediction(app, "TV_SERIES");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the helper's callback takes over the disclaimer", DisclaimerHelper.isAccepted(app));
        assertNull("the survey SDK stand-in has no prediction", PreferenceManager.getString(NuggAdHelper.KEY_NUGGAD_PREDICTION));
        assertEquals("bt=0", vastPrediction(app));

        NuggAdHelper.initNuggad().callback.onResponse(new JSONObject("{\"bt\":\"7\",\"pr\":\"a b\"}"));
        assertEquals("bt=7&pr=a b", vastPrediction(app));

        NuggAdHelper.setUserOptOut(true);
        assertEquals("bt=0", vastPrediction(app));
    }

    @Test
    public void theUrlKeyLeavesNoEmptyPairInTheVastUrl() throws Exception {
        DownloadController.getDownloadController().stopDownload();
        TestBackend.sync("101");
        NuggAdHelper.initNuggad().callback.onResponse(new JSONObject("{\"bt\":\"12\",\"url\":\"https://survey.example/s/1\",\"mk\":\"a\"}"));
        assertEquals("bt=12&mk=a", vastPrediction(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void thePlaylistsSwitchTurnsThePredictionOff() throws Exception {
        DownloadController.getDownloadController().stopDownload();
        TestBackend.sync("101");
        NuggAdHelper.initNuggad().callback.onResponse(new JSONObject("{\"bt\":\"7\"}"));
        Backend.setNuggadCalls(false);
        new PrepareWorkerNoThread().run(false);
        assertEquals("bt=0", vastPrediction(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aSurveyUrlIsKeptUntilShownOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SurveyController.SurveyCallback callback = NuggAdHelper.initNuggad().callback;
        callback.onShowSurvey("https://survey.example/s/1");
        assertTrue(NuggAdHelper.isShowNuggadSurvey());
        NuggAdHelper.checkAndShowNuggadSurvey(activity);
        assertFalse(NuggAdHelper.isShowNuggadSurvey());
        assertEquals("", PreferenceManager.getString(NuggAdHelper.KEY_NUGGAD_SURVEY_URL, ""));

        callback.onShowSurvey("https://survey.example/s/2");
        callback.onShowSurvey("about:blank");
        assertFalse(NuggAdHelper.isShowNuggadSurvey());
    }

    /** Prefetches the first OpenVast ad and returns the nuggad value of the VAST request it made. */
    private static String vastPrediction(Application app) throws Exception {
        Ad ad = Cache.getOpenVastAds().get(0);
        int before = Backend.requests().size();
        new OpenVastClipAdLoader(ad).prefetchNextAd(app, AdType.PREROLL_CLIP);
        List<String> requests = Backend.requests();
        for (String r : requests.subList(before, requests.size())) {
            if (r.contains("/vast/wrapper?") && r.contains("nuggad=")) {
                return URLDecoder.decode(r.substring(r.indexOf("nuggad=") + 7).split("&")[0], "UTF-8");
            }
        }
        throw new AssertionError("no VAST request with nuggad in " + requests);
    }
}
