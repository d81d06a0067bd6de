package com.mibetro.midrive.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.mibetro.midrive.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderManagerTest {

    @Test
    public void displayImagePutsTheServedPictureIntoTheView() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        try (LocalServer server = new LocalServer()) {
            server.reply("/thumb.png", 200, "image/png", png.toByteArray());
            Context context = RuntimeEnvironment.getApplication();
            ImageView view = new ImageView(context);

            ServiceFactory.getImageDisplayer(context).displayImage(server.url("/thumb.png"), view);

            ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
            long deadline = System.currentTimeMillis() + 20_000;
            while (!(view.getDrawable() instanceof BitmapDrawable)) {
                if (System.currentTimeMillis() > deadline) {
                    fail("no picture in time, view shows " + view.getDrawable());
                }
                looper.poll(50);
                looper.idle();
            }
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            // The 40x30 picture, stretched to the 480-pixel width the loader is configured for.
            assertEquals(480, bitmap.getWidth());
            assertEquals(360, bitmap.getHeight());
            assertEquals(1, server.requests("/thumb.png").size());
        }
    }
}
