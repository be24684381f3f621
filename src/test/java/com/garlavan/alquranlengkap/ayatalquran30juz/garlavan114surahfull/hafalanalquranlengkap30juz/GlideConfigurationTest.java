/*
 * Builds an 8x8 opaque RGB JPEG in memory with ImageIO, loads it through a Glide RequestManager as
 * a bitmap, and checks that the decoded bitmap's config is ARGB_8888.
 */
package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void manifestModuleMakesGlideDecodeOpaqueJpegAsArgb8888() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO.write returns false when it has no writer for the format, so this check catches
        // a missing JPEG writer.
        assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg));

        AtomicReference<Object> result = new AtomicReference<>();
        // The lifecycle lambda calls onStart on each listener as soon as it is added, so requests
        // run at once; the tree-node lambda reports no other request managers.
        new RequestManager(RuntimeEnvironment.getApplication(), LifecycleListener::onStart, Collections::emptySet)
                .load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        result.set(bitmap);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // A failure is stored as text, so the wait ends and the assertion message
                        // shows the exception.
                        result.set(String.valueOf(e));
                    }
                });
        // Glide decodes off the main thread and delivers on it, so the main looper is idled every
        // 10 ms until a result arrives or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10_000; result.get() == null && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();

        assertTrue(String.valueOf(result.get()), result.get() instanceof Bitmap);
        assertEquals(Bitmap.Config.ARGB_8888, ((Bitmap) result.get()).getConfig());
    }
}
