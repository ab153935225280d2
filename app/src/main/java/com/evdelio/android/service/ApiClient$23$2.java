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
 * One image-download attempt for the new song. It blocks up to 10000 ms, so it must not run on the
 * main thread.
 */
class ApiClient$23$2 implements Runnable {
   final Song val$song;
   final RetryManager val$manager;
   final ApiClient$23 this$1;

   ApiClient$23$2(ApiClient$23 outer, Song song, RetryManager manager) {
      this.this$1 = outer;
      this.val$song = song;
      this.val$manager = manager;
   }

   @Override
   public void run() {
      Log.debug("Downloading bitmap");
      Future future = Glide.u(ApiClient.getService(this.this$1.this$0)).f().o0(this.val$song.Artist.ImageUrl).r0();

      try {
         Bitmap bitmap = (Bitmap)future.get(10000L, TimeUnit.MILLISECONDS);
         Log.debug("Bitmap downl oaded");
         // Marks the attempt as done before the bitmaps are stored, so the manager schedules no
         // further tries.
         this.val$manager.onSuccess();
         ApiClient.getService(this.this$1.this$0).state.currentSong.Artist.imageBitmap = bitmap;
         ApiClient.getService(this.this$1.this$0).state.currentSong.Artist.artBitmap = ImageHelper.createBlurredBitmap(ApiClient.getService(this.this$1.this$0).state.currentSong.Artist.imageBitmap);
         this.this$1.this$0.post2(new ApiClient$23$2$1(this));
      } catch (Exception e) {
         Log.error("Error downloading image");
         BitmapDrawable imageDrawable;
         BitmapDrawable artDrawable;
         // Once attempts are used up, bundled drawables stand in so the request still completes.
         if (!this.val$manager.hasAttemptsRemaining()) {
            imageDrawable = (BitmapDrawable) ResourcesCompat.e(ApiClient.getService(this.this$1.this$0).getResources(), 2131230842, null);
            artDrawable = (BitmapDrawable)ResourcesCompat.e(ApiClient.getService(this.this$1.this$0).getResources(), 2131230984, null);
            ApiClient.getService(this.this$1.this$0).state.currentSong.Artist.imageBitmap = imageDrawable.getBitmap();
            ApiClient.getService(this.this$1.this$0).state.currentSong.Artist.artBitmap = ImageHelper.createBlurredBitmap(artDrawable.getBitmap());
            this.val$manager.onSuccess();
            this.this$1.this$0.post2(new ApiClient$23$2$2(this));
         } else {
            // Hands the failure back to the manager, which runs this task again if attempts
            // remain.
            this.val$manager.onFailure();
         }
      }

   }
}
