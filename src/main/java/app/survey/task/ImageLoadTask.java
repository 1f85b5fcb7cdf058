/*
 * Downloads one image over HTTP on a background thread and shows it in an ImageView on the UI
 * thread. doInBackground fetches and decodes the first URL and returns null on any failure;
 * onPostExecute puts the result into the view, and a null result clears the image.
 */
package app.survey.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import survey.util.AppLogger;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    public static final String TAG = ImageLoadTask.class.getCanonicalName();
    // The view that receives the downloaded bitmap
    public final WeakReference<ImageView> imageViewRef;

    /**
     * Constructor of ImageLoadTask
     *
     * @param imageView Reference to ImageView
     */
    public ImageLoadTask(ImageView imageView, Context context) {
        // Held weakly so a pending download does not keep a destroyed view, or the activity behind
        // it, in memory.
        imageViewRef = new WeakReference<>(imageView);
    }

    @Override
    public Bitmap doInBackground(String... urls) {
        /* Download the bitmap */
        String link = urls[0];
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // returns a URLConnection instance that represents a connection to the remote object referred to by the URL
            URLConnection url = new URL(link).openConnection();
            // The connection is wrapped for Firebase performance monitoring. The cast that follows
            // throws for a non-HTTP URL, and the catch below turns that into a null result.
            url = (URLConnection) FirebasePerfUrlConnection.instrument(url);
            conn = (HttpURLConnection) url;
            // Only a 200 response is decoded; any other status returns null, which clears the
            // view.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                if (in != null) {
                    // Convert the InputStream into a bitmap
                    return BitmapFactory.decodeStream(in);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, is logged and falls through to
            // the null return.
            AppLogger.info(TAG, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                AppLogger.info(TAG, e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            // A cancelled task never shows its result; it is treated as null, so the view is
            // cleared instead.
            bitmap = null;
        }
        if (imageViewRef != null) {
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageBitmap(null);
                }
            }
        }
    }

}
