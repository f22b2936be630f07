/*
 * Checks the application's BlurHelper on a 40 by 10 bitmap that is black in columns 0 to 19 and
 * white in 20 to 39. After blurring, both edge columns must hold greys, and the outer columns must
 * stay darker and lighter than them. The input pixel beside the edge must still be black, so blur
 * must not work in place.
 */
package com.draviria.apple1.account;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.draviria.apple1.RemoteApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurHelperTest {

    @Test
    public void theApplicationsBlurSoftensAnEdgeAndKeepsTheInput() {
        BlurHelper blur = ((RemoteApplication) RuntimeEnvironment.getApplication()).getBlurHelper();
        // Native graphics mode gives bitmaps real pixel storage, so setPixel and getPixel keep
        // their values.
        Bitmap input = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                input.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
            }
        }

        Bitmap output = blur.blur(input);

        // Only the red channel is read, which is enough to compare greys against black and white.
        int left = Color.red(output.getPixel(19, 5));
        int right = Color.red(output.getPixel(20, 5));
        assertTrue(left > 0 && left < 255 && right > 0 && right < 255);
        assertTrue(Color.red(output.getPixel(0, 5)) < left && right < Color.red(output.getPixel(39, 5)));
        assertTrue(input.getPixel(19, 5) == Color.BLACK);
    }
}
