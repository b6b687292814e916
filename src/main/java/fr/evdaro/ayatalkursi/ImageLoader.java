package fr.evdaro.ayatalkursi;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

final class ImageLoader {
    /**
     * Decodes the image at the smallest power-of-two scale that still covers the screen, so a
     * large picture does not take more memory than the screen can show.
     */
    static void setImage(ImageView imageView, Resources resources, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int sampleSize = 1;
        // Example on a 1080x1920 screen: a 2160x3840 image halves once to 1080x1920 and stops at
        // 2. A 4000x3000 image stays at 1, since 1500 is below 1920.
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, id, options));
    }
}
