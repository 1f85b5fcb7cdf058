/*
 * Loads the catalog off the main thread and reports the parsed result through a callback.
 * CatalogLoader keeps at most one DownloadCatalogTask in mDownloadCatalogTask: loadCatalog starts
 * a task only when that field is null, and the task clears it in onPostExecute through
 * onTaskFinished, so a later load can start. In doInBackground the task first parses the cached
 * catalog file or its backup. If that gives no parsed catalog, it asks the catalog service for a
 * catalog URL and then either streams that URL (instant app) or saves it as a zip file before
 * parsing. The parser and the resources base URL derived from the catalog URL stay on the task and
 * go to onCatalogLoaded on the main thread; otherwise onCatalogLoadingFailed is called.
 */
package tv.privotia.android.core.data.catalog;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import com.google.android.instantapps.InstantApps;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.api.util.OkHttpHelper;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.HoneycombUtil;
import tv.privotia.android.util.ServerConfig;
import tv.privotia.android.util.Util;

/**
 * This class handles loading and parsing of the catalog. It does all heavy lifting
 * in a separate AsyncTask on a background thread. When it finishes, it calls the callback
 * given in the constructor with the result.
 */
public class CatalogLoader {

    public final static String TAG = "CatalogLoader";

    /**
     * Name of the destination file under the catalog root that both the cached and the downloaded
     * source are parsed into; the zip name below is the download target in the app's files
     * directory.
     */
    public final static String CATALOG_FILE_NAME = "Catalog.xml";
    public final static String CATALOG_ZIPFILE_NAME = "Catalog.zip";

    /**
     * The running task, or null; while it is non-null, loadCatalog and retry start nothing.
     */
    public DownloadCatalogTask mDownloadCatalogTask;

    public CatalogLoadedCallback mCatalogLoadedCallback;

    public CatalogLoader(CatalogLoadedCallback callback) {
        mCatalogLoadedCallback = callback;
    }

    /**
     * Asks for a load with loadNewCatalog true, but the request is dropped if a task is already
     * running.
     */
    public void newCatalogDownloaded() {
        loadCatalog(true);
    }

    /**
     * Clearing the field here is needed because a cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so onTaskFinished never runs for it and the guard in loadCatalog would block
     * the new load.
     */
    public void reset() {
        if (mDownloadCatalogTask != null) {
            mDownloadCatalogTask.cancel(true);
            mDownloadCatalogTask = null;
        }
        loadCatalog(true);
    }

    /**
     * Unlike reset, this never interrupts a running task and passes loadNewCatalog as false.
     */
    public void retry() {
        if (mDownloadCatalogTask == null) {
            loadCatalog(false);
        }
    }

    /**
     * Starts the load task unless one is already running. The task first tries the local
     * catalog and downloads a new one if that fails.
     */
    private void loadCatalog(boolean loadNewCatalog) {
        if (mDownloadCatalogTask == null) {
            mDownloadCatalogTask = new DownloadCatalogTask(mCatalogLoadedCallback, this, loadNewCatalog);
            // The thread-pool executor runs the task beside other AsyncTasks rather than queuing
            // it behind them on the serial default executor; doInBackground ignores the single
            // empty string parameter.
            mDownloadCatalogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        }
    }

    /**
     * This method is called from the AsyncTask when load task is finished. This is done to free
     * reference to AsyncTask so that we can recall loadCatalog() when appropriate.
     */
    private void onTaskFinished() {
        mDownloadCatalogTask = null;
    }

    public interface CatalogLoadedCallback {

        /**
         * Called when a catalog has been parsed successfully.
         */
        public void onCatalogLoaded(CatalogXmlParser catalogXmlParser,
                                    String playlistPreviewBaseUrl);

        /**
         * Called when no catalog could be loaded.
         */
        public void onCatalogLoadingFailed();
    }

    /**
     * This is the heart of this class. It loads the catalog on a background thread,
     * downloading a new one if needed. It then parses it and notifies the callback
     * when it has finished.
     */
    public static class DownloadCatalogTask extends AsyncTask<String, Integer, Boolean> {

        public final CatalogLoader mLoader;
        public final CatalogLoadedCallback mCatalogLoadedCallback;
        /**
         * Set together with mBaseUrl only when parsing succeeded; whether it is non-null is the
         * task's result.
         */
        public CatalogXmlParser mCatalogXmlParserInstance;

        public String mBaseUrl;
        public final boolean mLoadNewCatalog;

        public String computeBaseUrl(String playlistUrl) {
            String baseUrl = null;
            int mediaFolderPos = playlistUrl.indexOf("media/");
            if (mediaFolderPos >= 0) {
                mediaFolderPos += 6;
                baseUrl = playlistUrl.substring(0, mediaFolderPos) + "resources/";
            }
            return baseUrl;
        }

        public DownloadCatalogTask(CatalogLoadedCallback callback, CatalogLoader catalogLoader,
                                   boolean loadNewCatalog) {
            mCatalogLoadedCallback = callback;
            mLoader = catalogLoader;
            mLoadNewCatalog = loadNewCatalog;
        }

        @Override
        public Boolean doInBackground(String... strings) {
            // The same destination file is handed to the parser for the cached file and for a
            // downloaded zip.
            File dstCatalogFile = new File(FileSystemController.getCatalogRoot(), CATALOG_FILE_NAME);
            try {
                Entry catalogEntry = Cache.getCatalog();
                String baseUrl = getBaseUrlFromCatalogEntry(catalogEntry);
                File catalogFile = openCatalogFile(catalogEntry);
                CatalogXmlParser catalogXmlParser = null;
                // The local file is parsed only if a base URL and a file both exist;
                // mLoadNewCatalog is passed through to the parser.
                if (baseUrl != null && catalogFile != null && !isCancelled()) {
                    String logMessage = "Try loading from Entry: " + catalogEntry.getLocalUrl() + ", " + catalogFile.getName();
                    catalogXmlParser = new CatalogXmlParser(catalogFile, dstCatalogFile, baseUrl,
                            catalogEntry.getUrl(), mLoadNewCatalog);
                }
                // The network path runs when no base URL or parser was obtained locally, or when
                // the local parse failed and the task is still live.
                if (baseUrl == null || catalogXmlParser == null || (!catalogXmlParser
                        .isParsed() && !isCancelled())) {
                    Context context = App.getInstance().getApplicationContext();
                    // An instant app parses the HTTP stream directly instead of saving the zip
                    // file first.
                    if (InstantApps.isInstantApp(context)) {
                        // Instant App: only load catalog URL and stream XML parsing
                        String catalogUrl = loadNewCatalogUrl();
                        String logMessage = "Try loading from Stream (Instant App): " + catalogUrl;
                        if (catalogUrl != null) {
                            InputStream inputStream = loadNewCatalogInputStream(catalogUrl);
                            if (inputStream != null && !isCancelled()) {
                                baseUrl = computeBaseUrl(catalogUrl);
                                catalogXmlParser = new CatalogXmlParser(inputStream, baseUrl, catalogUrl);
                            } else if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                    } else {
                        String catalogUrl = loadNewCatalogUrl();
                        String logMessage = "Try download new catalog: " + catalogUrl;
                        if (catalogUrl != null) {
                            File downloadedFile = loadNewCatalogFile(
                                    new File(context.getFilesDir(), CATALOG_ZIPFILE_NAME),
                                    catalogUrl);
                            if (downloadedFile != null && !isCancelled()) {
                                // The base URL is recomputed from the new catalog URL so it
                                // matches the catalog that was actually parsed.
                                baseUrl = computeBaseUrl(catalogUrl);
                                catalogXmlParser = new CatalogXmlParser(
                                        downloadedFile, dstCatalogFile,
                                        baseUrl, catalogUrl, mLoadNewCatalog);
                            }
                        }
                    }
                }
                // Only a fully parsed catalog is published to the fields read by onPostExecute.
                if (baseUrl != null && catalogXmlParser != null &&
                        catalogXmlParser.isParsed()) {
                    mBaseUrl = baseUrl;
                    mCatalogXmlParserInstance = catalogXmlParser;
                }
            } catch (Exception ignored) {
            }
            return mCatalogXmlParserInstance != null;
        }

        /**
         * A null entry gives a null base URL, which sends doInBackground to the network path.
         */
        private String getBaseUrlFromCatalogEntry(Entry catalogEntry) {
            String baseUrl = null;
            if (catalogEntry != null) {
                baseUrl = computeBaseUrl(catalogEntry.getUrl());
            }
            return baseUrl;
        }

        /**
         * Queries the catalog service with platform, tablet flag, mandant and language, and reads
         * the "catalog" value from the JSON reply. Any IO or JSON error, a failed response or an
         * unparsable service URL returns null.
         */
        private String loadNewCatalogUrl() {
            String catalogUrl = null;
            try {
                String platform = "ANDROID";
                if (AppConfiguration.getInstance().isTvApp()) {
                    platform = "ANDROID_TV";
                }
                HttpUrl url = HttpUrl.parse(ServerConfig.getUrlCatalog());
                if (url != null) {
                    HttpUrl.Builder builder = url.newBuilder();
                    builder.addQueryParameter("platform", platform);
                    // The tablet flag is sent as the string form of the int from isTabletAsInt.
                    builder.addQueryParameter("tab", "" + (HoneycombUtil.isTabletAsInt()));
                    builder.addQueryParameter("mandant", "" + AppConfiguration.getInstance().
                            getMandant());
                    builder.addQueryParameter("lang", "" + AppConfiguration.getInstance().
                            getCurrentLanguage());

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(builder.build());
                    Request request = requestBuilder.build();
                    Response response = FirebasePerfOkHttpClient.execute(OkHttpHelper.getOkHttpClient().newCall(request));
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String responseBody = body.string();
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // getString throws JSONException when the key is missing; the catch
                            // below then leaves catalogUrl null.
                            catalogUrl = jsonObject.getString("catalog");
                            catalogUrl = InstantAppHelper.rewriteUrl(catalogUrl);
                        }
                    } else {
                        response.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return catalogUrl;
        }

        /**
         * Copies the HTTP stream into zipFile in 1 KB chunks and returns zipFile on success. It
         * returns null when the stream could not be opened, and deletes the partial file and
         * returns null on an IO error.
         */
        private File loadNewCatalogFile(File zipFile, String newCatalogUrl) {
            File catalogFile = null;
            InputStream inputStream = loadNewCatalogInputStream(newCatalogUrl);
            if (inputStream != null) {
                try {
                    // Save ZIP file to storage
                    FileOutputStream outputStream = new FileOutputStream(zipFile);
                    int length;
                    byte[] buffer = new byte[1024];
                    try {
                        // read returns -1 only at end of stream; each chunk writes only the bytes
                        // actually read, so a short final read of 300 bytes writes 300, not 1024.
                        while ((length = inputStream.read(buffer, 0, buffer.length)) > -1) {
                            outputStream.write(buffer, 0, length);
                        }
                    } finally {
                        inputStream.close();
                        outputStream.close();
                    }
                    catalogFile = zipFile;
                } catch (IOException e) {
                    // remove file on error
                    zipFile.delete();
                }
            }
            return catalogFile;
        }

        /**
         * Returns the body stream of a successful response; the caller owns that stream and must
         * close it. Returns null for an unparsable URL, a failed response or an IO error.
         */
        private InputStream loadNewCatalogInputStream(String newCatalogUrl) {
            InputStream inputStream = null;
            try {
                HttpUrl url = HttpUrl.parse(newCatalogUrl);
                if (url == null) {
                    return null;
                }
                HttpUrl.Builder builder = url.newBuilder();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(builder.build());
                Request request = requestBuilder.build();
                Response response = FirebasePerfOkHttpClient.execute(OkHttpHelper.getOkHttpClient().newCall(request));
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        inputStream = body.byteStream();
                    } else {
                        return null;
                    }
                } else {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return inputStream;
        }

        /**
         * Falls back to the backup entry when there is no entry, or when the device is offline and
         * the entry is not fully downloaded. An entry in error state is reset to state 0 and gives
         * null, which forces a network load. The base URL in doInBackground still comes from the
         * entry returned by Cache.getCatalog, not from the backup chosen here.
         */
        private File openCatalogFile(Entry catalogEntry) {
            boolean isOffline = !Util.isOnline();
            // Download states: 2 = downloaded, 3 = error, 0 = none
            if (catalogEntry == null || (isOffline && catalogEntry.
                    getDownloadState() != 2)) {
                catalogEntry = Cache.getCatalogBackup();
            }
            if (catalogEntry != null) {
                if (catalogEntry.getDownloadState() == 3) {
                    Cache.setDownloadState(catalogEntry, 0);
                } else {
                    // The local path is the storage root string joined directly with the entry's
                    // local URL.
                    String filename = FileSystemController.getRoot() + catalogEntry.getLocalUrl();
                    File catalogFile = new File(filename);
                    if (catalogFile.exists()) {
                        return catalogFile;
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread. The loader's field is cleared before the callback, so a
         * callback such as onCatalogLoadingFailed can call retry and start a new task at once.
         */
        @Override
        public void onPostExecute(Boolean success) {
            // Tell Loader that this task has finished
            mLoader.onTaskFinished();

            if (isCancelled()) {
                return;
            }

            if (success) {
                mCatalogLoadedCallback.onCatalogLoaded(mCatalogXmlParserInstance, mBaseUrl);
            } else {
                mCatalogLoadedCallback.onCatalogLoadingFailed();
            }

        }
    }
}
