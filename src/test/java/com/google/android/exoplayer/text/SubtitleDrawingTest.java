/*
 * Robolectric tests with native graphics. They render into a bitmap and then count or sample
 * pixels to check the output of the drawing call. painter() gives each test a freshly configured
 * instance holding a two-line StaticLayout plus the LEFT, TOP and PADDING values. draw() renders
 * into a new 540 x 230 bitmap and also requires the canvas to come back unchanged. count and
 * reddish summarize the resulting pixels.
 */
package com.google.android.exoplayer.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubtitleDrawingTest {

    /**
     * LEFT - PADDING = 34 stays inside the bitmap, so the test can also probe x = 33 just outside
     * the window.
     */
    private static final int LEFT = 40;
    private static final int TOP = 30;
    private static final int PADDING = 6;

    private static a painter() {
        a painter = new a(RuntimeEnvironment.getApplication());
        painter.c.setTextSize(40);
        painter.x = new StaticLayout("A LONG FIRST LINE\nShort", painter.c, 400,
                Layout.Alignment.ALIGN_NORMAL, painter.a, painter.b, false);
        painter.y = LEFT;
        painter.z = TOP;
        painter.A = PADDING;
        painter.m = Color.BLACK;
        return painter;
    }

    private static Bitmap draw(a painter) {
        // 500 x 200 beyond LEFT and TOP leaves room for the 400-px layout plus padding on both
        // sides.
        Bitmap bitmap = Bitmap.createBitmap(LEFT + 500, TOP + 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int saveCount = canvas.getSaveCount();
        painter.a(canvas);
        // A fresh Canvas starts at save count 1 with an identity matrix, so these two checks show
        // that every save and transform made during drawing was undone.
        assertEquals(saveCount, canvas.getSaveCount());
        assertTrue(canvas.getMatrix().equals(new Matrix()));
        return bitmap;
    }

    private static int count(Bitmap bitmap, int colour) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Exact ARGB match, so anti-aliased pixels are not counted; the thresholds below
                // (> 50, > 0) allow for that.
                if (bitmap.getPixel(x, y) == colour) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Pixels where red clearly leads: an edge drawn in red around black or white text. */
    private static int reddish(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Alpha above 0 skips untouched pixels. Color.RED counts (255 > 0 + 40); black and
                // white never do.
                if (Color.alpha(pixel) > 0 && Color.red(pixel) > Color.green(pixel) + 40) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void drawsTheWindowEachLineBackgroundAndTheTextAtTheOrigin() {
        a painter = painter();
        StaticLayout layout = painter.x;
        painter.o = Color.BLUE;
        Bitmap window = draw(painter);
        // Blue is expected 6 px left of LEFT at x = 34, one row below TOP, and at the last pixel
        // inside the padded right edge.
        assertEquals(Color.BLUE, window.getPixel(LEFT - PADDING, TOP + 1));
        assertEquals(Color.BLUE, window.getPixel(LEFT + layout.getWidth() + PADDING - 1, TOP + layout.getHeight() - 1));
        // x = 33, and the row just below the layout, must stay transparent (0).
        assertEquals(0, window.getPixel(LEFT - PADDING - 1, TOP + 1));
        assertEquals(0, window.getPixel(LEFT, TOP + layout.getHeight() + 1));
        assertTrue(count(window, Color.BLACK) > 50);

        painter.o = 0;
        painter.n = Color.GREEN;
        Bitmap lines = draw(painter);
        // Below the baselines, where no letter reaches.
        int belowSecondLine = TOP + layout.getLineBottom(1) - 2;
        int shortLineEnd = LEFT + (int) layout.getLineRight(1) + PADDING;
        assertEquals(Color.GREEN, lines.getPixel(LEFT - PADDING + 3, belowSecondLine));
        assertEquals(Color.GREEN, lines.getPixel(shortLineEnd - 3, belowSecondLine));
        assertEquals(0, lines.getPixel(shortLineEnd + 3, belowSecondLine));
        assertEquals(Color.GREEN, lines.getPixel(shortLineEnd + 3, TOP + layout.getLineBottom(0) - 3));
        // Rounded corners leave the rectangle's very corner partly uncovered.
        assertTrue(Color.alpha(lines.getPixel(LEFT - PADDING, TOP)) < 255);

        painter.x = null;
        // With the layout set to null, no green pixel is expected anywhere.
        assertEquals(0, count(draw(painter), Color.GREEN));
    }

    @Test
    public void edgeTypesDrawInTheEdgeColourAndLeaveThePaintWithoutShadow() {
        // Each of edge types 0 to 4 gets a fresh painter. Only type 0 is expected to leave 20 or
        // fewer reddish pixels.
        for (int edgeType = 0; edgeType <= 4; edgeType++) {
            a painter = painter();
            painter.m = Color.WHITE;
            painter.p = Color.RED;
            painter.q = edgeType;
            Bitmap bitmap = draw(painter);
            assertEquals("edge type " + edgeType, edgeType != 0, reddish(bitmap) > 20);
            // White text must still appear under every edge type.
            assertTrue(count(bitmap, Color.WHITE) > 0);
            // Checked after drawing, so a shadow layer left behind on paint c fails here. A delta
            // of 0 demands exactly 0.
            assertEquals(0, painter.c.getShadowLayerRadius(), 0);
        }
    }
}
