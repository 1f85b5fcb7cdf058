/*
 * Keeps recommendation clip slides in Cache in step with a JSON file in the app cache directory,
 * using the file's age as the only clock. checkAndSetRommendationSlides is the entry point. It
 * clears the slides when recommendations are switched off, on a hotspot connection or when the
 * file is stale. It starts a background RecommendationLoader when the file is missing or due for
 * reload. Otherwise it parses the fresh file into Cache if the cache is empty. The loader
 * downloads the file with loadRecommendationJsonFileFromUrlToStorage and parses it on completion.
 * A registered callback hears about each change.
 */
package tv.privotia.android.playlist.data;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.OkHttpHelper;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.util.HoneycombUtil;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.ServerConfig;

public class RecommendationHelper {

    /**
     * This file's lastModified stamp drives both age thresholds, and the download sets it to the
     * current time.
     */
    public static final String RECOMMEND_CLIPS_FILE_NAME = ".recommedClips.json";
    /**
     * time in ms after file will be reloaded
     */
    public final static long FILE_RELOAD_THRESHOLD = 1000 * 60 * 60 * 2;
    /**
     * time in ms after clips will be reset to null
     */
    public final static long RECOMMENDATION_LIFETIME = 1000 * 60 * 60 * 12;

    /**
     * The single shared instance; RecommendationLoader.onPostExecute resets its loader field
     * through it.
     */
    public static RecommendationHelper instance = new RecommendationHelper();
    /**
     * Non-null only while a download is running, which keeps a second download from starting.
     */
    public RecommendationLoader mRecommendationLoader;
    /**
     * Held weakly so the helper does not keep the listener alive; get() may return null, which
     * fireOnRecommendationLoaded ignores.
     */
    public WeakReference<RecommendationLoaderCallback> mCallback = new WeakReference<RecommendationLoaderCallback>(null);

    public void setRecommendationLoaderCallback(RecommendationLoaderCallback callback) {
        mCallback = new WeakReference<RecommendationLoaderCallback>(callback);
    }

    public static void fireOnRecommendationLoaded(RecommendationLoaderCallback callback) {
        if (callback != null) {
            callback.onRecommendationLoaded();
        }
    }

    public static RecommendationHelper getInstance() {
        return instance;
    }

    public interface RecommendationLoaderCallback {
        void onRecommendationLoaded();
    }

    /**
     * Check if we have to load new recommendation file
     * check if we have to reset recommendation clips
     * check if we have to have to store Cache clips in cache
     */
    public void checkAndSetRommendationSlides() {
        // With the preference off, or on a hotspot connection below, the cached slides are emptied
        // and listeners are still told, then nothing is downloaded or parsed.
        if (!PreferenceManager.getBoolean("CHECK_FOR_ES_RECOMMENDATION", false)) {
            Cache.putRecommendationClipSlides(null);
            // fire recommendationLoaded even with empty recommendation list
            fireOnRecommendationLoaded(mCallback.get());
            return;
        } else if (HotsplotsHelper.getInstance().isHotsplotsConnection()) {
            Cache.putRecommendationClipSlides(null);
            // fire recommendationLoaded even with empty recommendation list
            fireOnRecommendationLoaded(mCallback.get());
            return;
        }

        File f = new File(FileSystemController.getCacheDir(), RECOMMEND_CLIPS_FILE_NAME);

        // Past 12 hours the slides are dropped, but the method goes on, and because 12 hours also
        // exceeds the 2 hour reload threshold, a new download is started below.
        if (f.exists() && System.currentTimeMillis() - f.lastModified() > RECOMMENDATION_LIFETIME) {
            Cache.putRecommendationClipSlides(null);
            fireOnRecommendationLoaded(mCallback.get());
        }

        // Worked case: a file 3 hours old, or no file at all, starts a download, while a file 1
        // hour old falls through to the parse branch.
        if (!f.exists() || f.lastModified() > 0 && System.currentTimeMillis() - f.lastModified() > FILE_RELOAD_THRESHOLD) {
            // The lock and null check together keep concurrent callers from starting two loaders.
            synchronized (this) {
                if (mRecommendationLoader == null) {
                    // The callback is captured strongly now, so the loader reports to the listener
                    // registered at this moment even if a different one is set later.
                    mRecommendationLoader = new RecommendationLoader(mCallback.get());
                    mRecommendationLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, f);
                }
            }
        } else if (Cache.getRecommendationClipSlides() == null) {
            // Reached only for a file under 2 hours old; it is parsed synchronously on the calling
            // thread, and only when Cache holds no slides.
            if (f.exists() && System.currentTimeMillis() - f.lastModified() < RECOMMENDATION_LIFETIME) {
                Cache.putRecommendationClipSlides(parseRecommendSlidesFromJsonFile(f));
                fireOnRecommendationLoaded(mCallback.get());
            }
        }
    }

    public static class RecommendationLoader extends AsyncTask<File, Void, File> {

        public RecommendationLoaderCallback callback;

        public RecommendationLoader(RecommendationLoaderCallback callback) {
            this.callback = callback;
        }

        @Override
        public File doInBackground(File... params) {
            // Runs on a pool thread and does the blocking network and file I/O.
            return loadRecommendationJsonFileFromUrlToStorage(params[0]);
        }

        @Override
        public void onPostExecute(File f) {
            // Cleared before the result is checked, so a failed download still lets the next check
            // start a new one.
            instance.mRecommendationLoader = null;
            // A null result (offline, HTTP error, I/O failure) updates nothing and notifies
            // nobody.
            if (f != null && f.exists() && System.currentTimeMillis() - f.lastModified() < RECOMMENDATION_LIFETIME) {
                Cache.putRecommendationClipSlides(parseRecommendSlidesFromJsonFile(f));
                fireOnRecommendationLoaded(callback);
            }
        }
    }

    /**
     * Returns the given file after a successful download and null otherwise; the request carries
     * the tablet flag, pid, platform and mandant as query parameters.
     */
    public static File loadRecommendationJsonFileFromUrlToStorage(File f) {
        if (tv.privotia.android.util.Util.isOnline()) {
            try {
                String localUrl = "ANDROID";
                if (AppConfiguration.getInstance().isTvApp()) {
                    localUrl = "ANDROID_TV";
                }
                String useUrl = ServerConfig.getUrlRecommendationClips();
                HttpUrl url = HttpUrl.parse(useUrl);
                if (url == null) return null;
                HttpUrl.Builder b = url.newBuilder();
                b.addQueryParameter("tab", "" + HoneycombUtil.isTabletAsInt());
                b.addQueryParameter("pid", Cache.getProps().getPid());
                b.addQueryParameter("platform", localUrl);
                b.addQueryParameter("mandant", "" + AppConfiguration.getInstance().getMandant());
                Request.Builder rb = new Request.Builder();
                rb.url(b.build());
                Request request = rb.build();
                // A blocking call through Firebase Performance's OkHttp wrapper, which is why this
                // runs only inside the loader's background task.
                Response response = FirebasePerfOkHttpClient.execute(OkHttpHelper.getOkHttpClient().newCall(request));

                if (response.isSuccessful()) {
                    ResponseBody resBody = response.body();
                    if (resBody == null) {
                        return null;
                    }
                    // The body is copied to the file in 1024-byte chunks, overwriting any older
                    // file.
                    InputStream input = new BufferedInputStream(resBody.byteStream(), 1024);
                    // Output stream
                    FileOutputStream output = null;
                    try {
                        output = new FileOutputStream(f);
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        // flushing output
                        output.close();
                    } catch (IOException e) {
                        // A partial file is removed so the next check sees no file and downloads
                        // again; the rethrown exception ends in the outer catch and null.
                        f.delete();
                        throw e;
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                        // closing streams
                        input.close();
                    }
                    // Stamps the write time explicitly, because the age checks measure freshness
                    // from lastModified.
                    f.setLastModified(System.currentTimeMillis());
                    return f;
                }
                // A non-success response is closed here and the method returns null.
                response.close();
            } catch (final SSLException ignored) {
                // An SSL failure switches a stored preference to plain HTTP and the download
                // returns null.
                PreferenceManager.setUsePlainHttp(true);
            } catch (final IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Never returns null: read errors, an empty file or text that is not a JSON array all give an
     * empty list.
     */
    public static ArrayList<RecommendationClipSlide> parseRecommendSlidesFromJsonFile(File f) {
        ArrayList<RecommendationClipSlide> recommendationClipSlides = new ArrayList<RecommendationClipSlide>();
        try {
            InputStream input = new BufferedInputStream(new FileInputStream(f));
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            input.close();
            String result = sb.toString();
            JSONArray array = null;
            // An empty file leaves array null, so no slides are built.
            if (result.length() > 0) {
                array = new JSONArray(result);
            }
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject obj = array.getJSONObject(i);
                        // Each element needs all six keys, with clip_id and slot_id as integers; a
                        // bad element is skipped alone and the rest are still added.
                        RecommendationClipSlide rcs = new RecommendationClipSlide(obj.getString("clip_preview"),
                                obj.getString("clip_title"),
                                obj.getInt("clip_id") + "", obj.getString("slot_preview"),
                                obj.getString("slot_title"), obj.getInt("slot_id") + "");
                        recommendationClipSlides.add(rcs);
                    } catch (JSONException e) {
                    }
                }
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        }

        return recommendationClipSlides;
    }

}
