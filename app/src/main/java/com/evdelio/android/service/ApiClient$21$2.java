package com.evdelio.android.service;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Download attempt that stores the bitmaps on val$song itself, so a newer current song cannot be
 * overwritten.
 */
class ApiClient$21$2 implements Runnable {
   final Song val$song;
   final RetryManager val$manager;
   final ApiClient$21 this$1;

   ApiClient$21$2(ApiClient$21 outer, Song song, RetryManager manager) {
      this.this$1 = outer;
      this.val$song = song;
      this.val$manager = manager;
   }

   @Override
   public void run() {
      Log.debug("Downloading bitmap");
      Future future = Glide.u(ApiClient.getService(this.this$1.this$0)).f().o0(this.val$song.Artist.ImageUrl).r0();

      try {
         // Blocks up to 10000 ms. A timeout throws and is handled like any other download failure.
         Bitmap bitmap = (Bitmap)future.get(10000L, TimeUnit.MILLISECONDS);
         Log.debug("Bitmap downloaded");
         this.val$manager.onSuccess();
         this.val$song.Artist.imageBitmap = bitmap;
         this.val$song.Artist.artBitmap = ImageHelper.createBlurredBitmap(this.val$song.Artist.imageBitmap);
         this.this$1.this$0.post2(new ApiClient$21$2$1(this));
      } catch (Exception e) {
         Log.error("Error downloading image");
         BitmapDrawable imageDrawable;
         BitmapDrawable artDrawable;
         // Falls back to bundled images only after the last attempt; earlier failures retry.
         if (!this.val$manager.hasAttemptsRemaining()) {
            imageDrawable = (BitmapDrawable) ResourcesCompat.e(ApiClient.getService(this.this$1.this$0).getResources(), 2131230842, null);
            artDrawable = (BitmapDrawable)ResourcesCompat.e(ApiClient.getService(this.this$1.this$0).getResources(), 2131230984, null);
            this.val$song.Artist.imageBitmap = imageDrawable.getBitmap();
            this.val$song.Artist.artBitmap = ImageHelper.createBlurredBitmap(artDrawable.getBitmap());
            this.val$manager.onSuccess();
            this.this$1.this$0.post2(new ApiClient$21$2$2(this));
         } else {
            this.val$manager.onFailure();
         }
      }

   }
}
