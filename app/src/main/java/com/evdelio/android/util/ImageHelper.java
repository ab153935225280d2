/*
 * Loads remote images through Glide and builds derived bitmaps from them: a blurred, tinted
 * backdrop, a 2x2 grid of four cover images, and tinted copies of drawable resources.
 * downloadImages is the entry point for downloads. When called on the main looper it re-runs
 * itself on a new thread. It then picks either the grid path (downloadFourImageGrid) or the
 * single-image path (downloadImage), both of which block on Glide futures, substitutes a
 * placeholder drawable on failure, and posts the final bitmap to the caller's Handler. The bitmap
 * helpers run synchronously and return new bitmaps.
 */
package com.evdelio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;

import java.util.ArrayList;

public class ImageHelper {

    /**
     * Called once per request with the resulting bitmap, or with null when there were too few URLs
     * or loading failed.
     */
    public interface DownloadImageListener {
        void onImageDownloaded(Bitmap image);
    }

    /**
     * The memory cache is cleared on the calling thread and the disk cache on a new thread;
     * onComplete, if given, is posted to the main looper only after the disk clear returns.
     */
    public static void clearCache(Runnable onComplete) {
        final Context context = JangoApplication.getInstance().getApplicationContext();
        Glide.get(context).clearMemory();
        (new Thread(() -> {
            Glide.get(context).clearDiskCache();
            if (onComplete != null) {
                new Handler(Looper.getMainLooper()).post(onComplete);
            }
        })).start();
    }

    /**
     * Blurs by downsampling and upsampling rather than by convolution, then lays a translucent
     * colour from the image's palette over the result; the output is always 500x500 whatever the
     * input's size or aspect ratio.
     */
    public static Bitmap createBlurredBitmap(Bitmap image) {
        Palette p = Palette.from(image).generate();
        // The dark gray is only the fallback for when the palette finds no matching swatch; either
        // way the alpha is reset to 186 of 255 below.
        int tint = p.getDarkVibrantColor(Color.argb(186, 28, 28, 28));
        if (JangoApplication.useAlternateTint()) {
            tint = p.getDarkMutedColor(Color.argb(186, 28, 28, 28));
        }
        int overlay = ColorUtils.setAlphaComponent(tint, 186);

        final int size = 500;

        // shrink, then scale back up to blur the image
        Bitmap smallBitmap = Bitmap.createScaledBitmap(image, 24, 24, true);
        // Scaling 24x24 up to 96x96 with filtering turns the lost detail into soft gradients; the
        // filtered draw into the 500x500 canvas smooths it again.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(smallBitmap, 96, 96, true);

        Bitmap outputBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(scaledBitmap, null, new Rect(0, 0, size, size), paint);
        canvas.drawColor(overlay);  // Darken, tint and alpha down

        // createScaledBitmap returns the source itself when it is already 24x24, so the caller's
        // bitmap must not be recycled then; scaledBitmap is always a new 96x96 bitmap.
        if (smallBitmap != image) smallBitmap.recycle();
        scaledBitmap.recycle();
        return outputBitmap;
    }

	/**
	 * Blocks the calling thread until all four Glide loads finish, so it must run off the main
	 * thread. Only the first four URLs are used; a null list or fewer than four reports null at
	 * once.
	 */
	public static void downloadFourImageGrid(final ArrayList<String> imageUrls, final DownloadImageListener listener) {
		if ((imageUrls == null) || (imageUrls.size() < 4)) {
			if (listener != null) listener.onImageDownloaded(null);
		} else {
	        ArrayList<FutureTarget<Bitmap>> futures = new ArrayList<>();
            Bitmap[] images = new Bitmap[4];

            // All four requests are submitted before any is awaited, so the loads run in parallel.
            for (int i = 0; i < 4; i++) {
                FutureTarget<Bitmap> futureTarget = Glide.with(
                        JangoApplication.getInstance().getApplicationContext())
                        .asBitmap()
                        .load(imageUrls.get(i))
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                futures.add(futureTarget);
            }

            for (int i = 0; i < 4; i++) {
                try {
                    // A failed load leaves its slot null, and any null slot makes the whole grid
                    // result null.
                    images[i] = futures.get(i).get();
                } catch (Exception e) {
                    Log.debugWithThrowable("FutureTask interrupted (url[" + i + "]: " + imageUrls.get(i), e);
                }
            }

            Bitmap combinedBmp = null;
            if (	images[0] != null &&
                    images[1] != null &&
                    images[2] != null &&
                    images[3] != null) {
                // Width is image 0's plus image 1's, height is image 0's plus image 2's; four
                // 300x300 covers give 600x600, each in one quadrant at offsets taken from image 0.
                // RGB_565 stores no alpha.
                combinedBmp = Bitmap.createBitmap(
                        images[0].getWidth() + images[1].getWidth(),
                        images[0].getHeight() + images[2].getHeight(),
                        Bitmap.Config.RGB_565);

                Canvas canvas = new Canvas(combinedBmp);
                canvas.drawBitmap(images[0], 0, 0, null);
                canvas.drawBitmap(images[1], images[0].getWidth(), 0, null);
                canvas.drawBitmap(images[2], 0, images[0].getHeight(), null);
                canvas.drawBitmap(images[3], images[0].getWidth(), images[0].getHeight(), null);
            }

            // The futures are cleared only after their pixels are drawn into combinedBmp, so Glide
            // can release the sources without affecting the result.
            for (int i = 0; i < 4; i++) {
                Glide.with(JangoApplication.getInstance().getApplicationContext())
                        .clear(futures.get(i));
            }

            if (listener != null) listener.onImageDownloaded(combinedBmp);
		}
	}

	/**
	 * Blocks on one Glide load at original size; a null URL or a failed load reports null.
	 */
	public static void downloadImage(final String url, final DownloadImageListener listener) {
		if (url == null) {
            if (listener != null) listener.onImageDownloaded(null);
            return;
        }

        Bitmap bitmap = null;
        FutureTarget<Bitmap> futureTarget = Glide.with(JangoApplication.getInstance().getApplicationContext())
                .asBitmap()
                .load(url)
                .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        try {
            bitmap = futureTarget.get();
        } catch (Exception e) {
            Log.debugWithThrowable("FutureTarget interrupted", e);
        }

        if (listener != null) listener.onImageDownloaded(bitmap);
	}

    /**
     * Both paths deliver to listener on handler's thread, not on the download thread; handler is
     * used without a null check, so it must be non-null.
     */
    public static void downloadImages(final String url, final ArrayList<String> imageUrls, final DownloadImageListener listener, final Handler handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadImages(url, imageUrls, listener, handler);
                }
            }).start();
        } else {
            // The grid is chosen only for exactly four URLs, all non-null; three or five URLs fall
            // through to the single-image path.
            boolean doGridDownload = imageUrls != null && imageUrls.size() == 4;
            if (doGridDownload) {
                for (String imageUrl : imageUrls) {
                    if ((!doGridDownload) || imageUrl == null) {
                        doGridDownload = false;
                        break;
                    }
                }
            }

            if (doGridDownload) {
                // 2x2 images, download all four
                downloadFourImageGrid(imageUrls, new DownloadImageListener() {
                    @Override
                    public void onImageDownloaded(Bitmap image) {
                        if (image == null) {
                            Log.debug("2x2 Download failed. Using placeholder image");
                            // On failure the placeholder resource is handed on instead of null.
                            image = ((BitmapDrawable) ResourcesCompat.getDrawable(JangoApplication.getInstance().getResources(), R.drawable.bg_player_default, null)).getBitmap();
                        } else {
                            Log.debug("2x2 Download completed");
                        }

                        final Bitmap resource = image;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.onImageDownloaded(resource);
                            }
                        });
                    }
                });
            } else {
                // Download one main channel or playlist image
                String urlForDownload = url;
                // With a null url, the tile URL is used only when the list has exactly one
                // non-null entry; otherwise downloadImage gets null and the placeholder is
                // delivered.
                if (urlForDownload == null) {
                    if (imageUrls != null && imageUrls.size() == 1) {
                        String imageUrl = imageUrls.get(0);
                        if (imageUrl != null) {
                            // substitute main download with tile image url
                            urlForDownload = imageUrl;
                        }
                    }
                }

                downloadImage(urlForDownload, new DownloadImageListener() {
                    @Override
                    public void onImageDownloaded(Bitmap image) {
                        if (image == null) {
                            Log.debug("1x1 Download failed. Using placeholder image");
                            image = ((BitmapDrawable) ResourcesCompat.getDrawable(JangoApplication.getInstance().getResources(), R.drawable.bg_player_default, null)).getBitmap();
                        }
                        final Bitmap resource = image;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.onImageDownloaded(resource);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * SRC_IN keeps each pixel's alpha and replaces its colour, so a white icon on a transparent
     * background becomes a solid shape in the given colour with the background still transparent.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    public static Bitmap getDrawableBitmap(Context context, @DrawableRes int drawableId) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(context, drawableId);
        // The bitmap takes the drawable's intrinsic size, so the drawable must report a positive
        // width and height for createBitmap to succeed.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getTintedDrawableBitmap(Context context, @DrawableRes int drawableId, @ColorRes int colorResId) {
        Bitmap drawableBitmap = getDrawableBitmap(context, drawableId);
        int color = ContextCompat.getColor(context, colorResId);
        return tintBitmap(drawableBitmap, color);
    }
}
