/*
 * Loads remote and bundled images into Android views through the Picasso singleton, sizing
 * requests for the device and falling back to placeholders when loading fails. Most loaders first
 * pass their URL through computeImageUrl, which may rewrite it for instant-app or proxied
 * connections. They then derive a stable cache key with computeKey or an inline variant, so one
 * image keeps one cache entry whichever host served it. On low-memory devices
 * (App.isLowMemoryDevice) requests are downscaled by the caller's factor and by LayoutUtil's
 * factor. Most loaders catch failures and show the empty_preview drawable, a colored rectangle or
 * a cleared image, calling System.gc after an OutOfMemoryError. loadBitmap is the one synchronous
 * path, blocking its caller until Picasso delivers a bitmap or two seconds pass.
 */
package tv.privotia.android.gui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import tv.privotia.android.R;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.gui.App;
import tv.privotia.android.hotsplots.HotsplotsHelper;

public class PicassoHelper {
    public static final String TAG = "PicassoHelper";

    /**
     * Fallback color as hex digits without the leading '#'; loadInto prefixes '#' and passes it to
     * Color.parseColor when colorId is blank.
     */
    public static final String GREY = "88676767";


    /**
     * Resizes to a square whose side is the navbar_user_icon_size dimension in pixels, so the oval
     * transformation yields a circle; the URL is used as given, without computeImageUrl or a
     * stable key.
     */
    public static void loadUserPhotoInto(ImageView imageView, String url) {
        float roundedImageRadius = 0.0F;
        Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(roundedImageRadius).oval(true).build();
        int pixelSize = imageView.getContext().getResources().
                getDimensionPixelSize(R.dimen.navbar_user_icon_size);
        RequestCreator requestCreator = Picasso.get().load(url);
        requestCreator.resize(pixelSize, pixelSize);
        requestCreator.transform(transformation);
        requestCreator.into(imageView);
    }

    public static String computeImageUrl(String url) {
        if (url == null) return null;

        String inAppUrl = InstantAppHelper.rewriteUrl(url);
        if(inAppUrl != null) {
            url = inAppUrl;
        }
        if (!url.startsWith("file:")) {
            HotsplotsHelper instance = HotsplotsHelper.getInstance();
            if(instance.isHotsplotsConnection()) {
                Uri uri = Uri.parse(url);
                String newUrl = "http://media-proxy.example:8080" + uri.getPath();
                return newUrl;

            }
        }
        return url;

    }

    public static String computeKey(String url, String mediaString) {
        if (url == null) return null;
        String key = null;
        int keyStart = url.lastIndexOf(mediaString);
        if (!url.startsWith("file:") && keyStart > 0) {
            key = url.substring(keyStart);
        }
        return key;
    }

    /**
     * Same as loadInto with a 400 by 400 base size before the scale-down divisions.
     */
    public static void loadInto_400x400(ImageView imageView, int imageScaleDownFactor,
                                  String imageUrl, String previewName, String colorId, View viewToHide) {
        loadInto(imageView, imageScaleDownFactor, imageUrl, previewName,
                colorId, 400, 400, viewToHide);

    }

    /**
     * Loads a 640 by 360 clip image; when computeImageUrl yields null for imageUrl,
     * defaultImageUrl is used instead, and the cache key is the tail from the last slash.
     */
    public static void loadClipInto(Context context, ImageView imageView, int imageScaleDownFactor,
                                    String imageUrl, String defaultImageUrl, String colorId) {

        // This device factor is applied only on the colored-placeholder branch and the fallbacks;
        // the no-color branch divides by imageScaleDownFactor alone, so factors 2 and 2 give 160
        // by 90 there versus 320 by 180.
        int scaleFactor = LayoutUtil.getImageScaleDownFactor(context);
        boolean limitImageSize = App.isLowMemoryDevice();

        imageUrl = computeImageUrl(imageUrl);
        if (imageUrl == null) {
            imageUrl = computeImageUrl(defaultImageUrl);
        }
        String key = computeKey(imageUrl, "/");
        try {

            Drawable previewDrawable = null;
            // A non-blank colorId becomes a solid rectangle placeholder; Color.parseColor throws
            // IllegalArgumentException on malformed hex, which the RuntimeException handler below
            // turns into the empty_preview fallback.
            if (colorId != null && colorId.trim().length() != 0) {
                GradientDrawable rectangle = new GradientDrawable();
                rectangle.setShape(GradientDrawable.RECTANGLE);
                rectangle.setColor(Color.parseColor("#" + colorId));
                rectangle.setSize(640, 360);
                previewDrawable = rectangle;
            }
            if (previewDrawable == null) {
                RequestCreator requestCreator = Picasso.get().load(imageUrl);
                if (key != null) {
                    requestCreator.stableKey(key);
                }
                // Without a color the image is resized only on low-memory devices and shows the
                // bundled empty_preview until it arrives.
                if (limitImageSize) {
                    requestCreator.resize(640 / imageScaleDownFactor, 360 / imageScaleDownFactor);
                }
                requestCreator.placeholder(R.drawable.empty_preview);
                requestCreator.into(imageView);
            } else {
                RequestCreator requestCreator = Picasso.get().load(imageUrl);
                if (key != null) {
                    requestCreator.stableKey(key);
                }
                // With a color the request is always resized, whatever the device's memory class.
                requestCreator.resize(640 / imageScaleDownFactor / scaleFactor,
                        360 / imageScaleDownFactor / scaleFactor);
                requestCreator.placeholder(previewDrawable);
                requestCreator.into(imageView);
            }
        } catch (OutOfMemoryError memoryError) {
            System.gc();
            try {
                RequestCreator requestCreator = Picasso.get().load(R.drawable.empty_preview);
                requestCreator.resize(640 / imageScaleDownFactor / scaleFactor,
                        360 / imageScaleDownFactor / scaleFactor);
                requestCreator.into(imageView);
            } catch (OutOfMemoryError outOfMemoryError) {
                System.gc();
            }
        } catch (RuntimeException runtimeException) {
            try {
                RequestCreator requestCreator = Picasso.get().load(R.drawable.empty_preview);
                if (limitImageSize) {
                    requestCreator.resize(640 / imageScaleDownFactor / scaleFactor,
                            360 / imageScaleDownFactor / scaleFactor);
                }
                requestCreator.into(imageView);
            } catch (OutOfMemoryError outOfMemoryError) {
                System.gc();
            }
        }

    }

    /**
     * Loads imageUrl at width by hight, divided by both scale factors on low-memory devices, with
     * an asset preview as placeholder, and hides viewToHide once the image is shown. The key is
     * the "/media/" tail, so URLs without that segment get no stable key.
     */
    public static void loadInto(ImageView imageView, int imageScaleDownFactor,
                                String imageUrl, String previewName, String colorId,
                                int width, int hight,
                                View viewToHide) {
        int scaleFactor = LayoutUtil.getImageScaleDownFactor(imageView.getContext());
        boolean limitImageSize = App.isLowMemoryDevice();
        imageUrl = computeImageUrl(imageUrl);
        String key = computeKey(imageUrl, "/media/");
        Drawable previewDrawable =null;
        // Reads assets/previews/<previewName>.jpg; a missing or unreadable file leaves
        // previewDrawable null, so the request runs without a placeholder. try-with-resources
        // closes the stream after decoding.
        try (InputStream previewStream = imageView.getContext().getAssets().open("previews/" + previewName + ".jpg")) {
            previewDrawable  = Drawable.createFromStream(previewStream, null);
        }catch (Exception e){
            //if no other preview is provided
        }
        try {
            RequestCreator requestCreator = Picasso.get().load(imageUrl);
            if (key != null) {
                requestCreator.stableKey(key);
            }
            if (limitImageSize) {
                requestCreator.resize(width / imageScaleDownFactor / scaleFactor,
                        hight / imageScaleDownFactor / scaleFactor);
            }
            if (previewDrawable != null){
                requestCreator.placeholder(previewDrawable);
            }
            // onSuccess makes viewToHide invisible rather than gone, so its layout space stays
            // reserved; on error it stays visible.
            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    if(viewToHide != null){
                        viewToHide.setVisibility(View.INVISIBLE);
                    }
                }
                @Override
                public void onError(Exception e) {}
            });
        } catch (Exception e) {
            try {
                if (colorId == null || colorId.trim().length() == 0) {
                    colorId = GREY;
                }
                GradientDrawable rectangle = new GradientDrawable();
                rectangle.setShape(GradientDrawable.RECTANGLE);
                rectangle.setColor(Color.parseColor("#" + colorId));
                rectangle.setSize(width / imageScaleDownFactor, hight / imageScaleDownFactor);

                RequestCreator requestCreator = Picasso.get().load(imageUrl);
                if (key != null) {
                    requestCreator.stableKey(key);
                }
                if (limitImageSize) {
                    requestCreator.resize(width / imageScaleDownFactor / scaleFactor,
                            hight / imageScaleDownFactor / scaleFactor);
                }
                requestCreator.placeholder(rectangle);
                requestCreator.into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        if(viewToHide != null){
                            viewToHide.setVisibility(View.INVISIBLE);
                        }
                    }
                    @Override
                    public void onError(Exception e) {}
                });
            } catch (OutOfMemoryError memoryError) {
                System.gc();
                try {
                    RequestCreator requestCreator = Picasso.get().load(R.drawable.empty_preview);
                    requestCreator.resize(width / imageScaleDownFactor / scaleFactor,
                            hight / imageScaleDownFactor / scaleFactor);
                    requestCreator.into(imageView);
                } catch (OutOfMemoryError outOfMemoryError) {
                    System.gc();
                }
            } catch (RuntimeException runtimeException) {
                try {
                    RequestCreator requestCreator = Picasso.get().load(R.drawable.empty_preview);
                    if (limitImageSize) {
                        requestCreator.resize(width / imageScaleDownFactor / scaleFactor,
                                hight / imageScaleDownFactor / scaleFactor);
                    }
                    requestCreator.into(imageView);
                } catch (OutOfMemoryError outOfMemoryError) {
                    System.gc();
                }
            }
        }
    }

    /**
     * Loads a slot preview at a 640 by 360 base size with no view to hide.
     */
    public static void loadSlotPreviewInto(ImageView imageView, int imageScaleDownFactor, String imageUrl, String previewName, String colorId) {

       loadInto(imageView, imageScaleDownFactor, imageUrl, previewName, colorId,640, 360, null);
    }

    /**
     * Mutable box through which the anonymous Target hands the loaded bitmap back to the thread
     * waiting in loadBitmap.
     */
    public static class BitmapHolder{
        public Bitmap mBitmap;
    }

    public static Bitmap loadBitmap(String url, boolean preferMedia) {
        String imageUrl = computeImageUrl(url);
        if (imageUrl == null) {
            return null;
        }
        final BitmapHolder bitmapHolder = new BitmapHolder();
        final int lastSlashPos = imageUrl.lastIndexOf("/");
        final int mediaPos = imageUrl.indexOf("/media/");
        final String cacheKey;
        if (preferMedia && !imageUrl.startsWith("file:") && lastSlashPos >= 0) {
            cacheKey = imageUrl.substring(lastSlashPos);
        } else if (!imageUrl.startsWith("file:") && mediaPos >= 0) {
            cacheKey = imageUrl.substring(mediaPos);
        } else {
            cacheKey = null;
        }

        final String finalImageUrl = imageUrl;
        // The Target is also the monitor: both completion callbacks notify on it to wake the
        // waiting caller, and a failure leaves mBitmap null.
        Target loadtarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                bitmapHolder.mBitmap = bitmap;
                synchronized (this) {
                    notify();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                synchronized (this) {
                    notify();
                }
            }
        };

        // start the request on the main thread and wait up to 2 seconds for the result
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                RequestCreator targetCreator = Picasso.get().load(finalImageUrl);
                if (cacheKey != null) {
                    targetCreator.stableKey(cacheKey);
                }
                targetCreator.into(loadtarget);
            }
        });
        // The caller waits on the same Target object that the callbacks notify; an interrupt ends
        // the wait early and returns whatever mBitmap holds.
        synchronized(loadtarget) {
            try {
                loadtarget.wait(2000);
            } catch (InterruptedException e) {
            }
        }
        return bitmapHolder.mBitmap;
    }

    /**
     * Loads an EPG preview resized to the flipper or regular EPG dimension resources and fitted
     * with centerInside; a null URL after computeImageUrl shows the empty preview instead, and the
     * key is the tail from the last slash.
     */
    public static void loadEpgPreviewInto(Context context, ImageView imageView, int imageScaleDownFactor, String imageUrl, boolean isFlipper) {
        imageUrl = computeImageUrl(imageUrl);
        int scaleFactor = LayoutUtil.getImageScaleDownFactor(context);
        if (imageUrl == null) {
            loadEmptyEpgPreviewInto(imageView, imageScaleDownFactor, scaleFactor);
            return;
        }
        try {
            RequestCreator requestCreator = Picasso.get().load(imageUrl);
            String key = computeKey(imageUrl, "/");
            if (key != null) {
                requestCreator.stableKey(key);
            }
            if(isFlipper){
                requestCreator.resizeDimen(R.dimen.epg_image_flipper_width, R.dimen.epg_image_flipper_hight);
            } else {
                requestCreator.resizeDimen(R.dimen.epg_image_width, R.dimen.epg_image_hight);
            }
            requestCreator.centerInside();
            requestCreator.into(imageView);
        } catch (OutOfMemoryError memoryError) {
            System.gc();
            try {
                loadEmptyEpgPreviewInto(imageView, imageScaleDownFactor, scaleFactor);
            } catch (OutOfMemoryError outOfMemoryError) {
                System.gc();
            }
        } catch (RuntimeException runtimeException) {
            try {
                imageView.setImageBitmap(null);
            } catch (OutOfMemoryError outOfMemoryError) {
                System.gc();
            }
        }
    }


    /**
     * Loads the bundled empty_preview at 640 by 360 divided by both factors and center-cropped, so
     * factors 1 and 2 give 320 by 180; a zero factor makes the integer division throw
     * ArithmeticException.
     */
    public static void loadEmptyEpgPreviewInto(ImageView imageView, int imageScaleDownFactor, int scaleFactor) {
        RequestCreator requestCreator = Picasso.get().load(R.drawable.empty_preview);
        requestCreator.resize(640 / imageScaleDownFactor / scaleFactor,
                360 / imageScaleDownFactor / scaleFactor);
        requestCreator.centerCrop();
        requestCreator.into(imageView);
    }
}
