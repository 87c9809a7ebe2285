/*
 * Writes a real 3-frame GIF with the JDK's ImageIO encoder, then checks the GIF classes against
 * it. For GifUtils.isGifFile it tests the GIF, a PNG and a missing file. For GifDecoder it checks
 * the frame count, the delays in milliseconds, the frame files it stores, and that decoded frames
 * are found again by path. For GifDrawable it checks frame timing on the Robolectric main looper,
 * and that hiding it pauses playback. The writer and the assertions take every pixel from the same
 * index()/expected() formula.
 */
package com.miui.zeus.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;

import com.miui.zeus.testing.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GifTest {
    private static final int W = 24;
    private static final int H = 10;
    /**
     * Eight RGB colours for a 3-bit palette; the formula gives indices 1 to 7, so index 0 appears
     * only in frame 2's transparent strip.
     */
    private static final int[] PALETTE = {0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0xFFFFFF};
    /** Delays in 1/100 s as written; 1 is under the 2/100 s minimum and plays as 100 ms. */
    private static final int[] DELAYS = {10, 30, 1};

    @Before
    public void setUp() {
        TestHost.initSdk();
    }

    /** Colour index as written; index 0 is the last frame's transparent index. */
    private static int index(int frame, int x, int y) {
        // Example: frame 0 at x=2, y=1 gives (6+5+0)%7+1 = 5, colour 0x00FFFF. Frame 2 at x<5
        // gives 0, the transparent index.
        return frame == 2 && x < 5 ? 0 : (x * 3 + y * 5 + frame) % 7 + 1;
    }

    /** Composited colour: transparent pixels show the frame below. */
    private static int expected(int frame, int x, int y) {
        int i = index(frame, x, y);
        // Frames are kept rather than disposed, so a transparent pixel shows the frame before it.
        // Example: frame 2 at (0,0) has index 0, so it takes index(1,0,0) = 2, which is 0xFF00FF00
        // with alpha added because Bitmap.getPixel returns ARGB.
        return 0xFF000000 | PALETTE[i == 0 ? index(frame - 1, x, y) : i];
    }

    /** Writes a 3-frame GIF with the JDK's encoder (real LZW, growing code sizes). */
    private static File writeGif(String name) throws IOException {
        // The model has no transparent index (-1); transparency is set per frame in the graphic
        // control extension.
        IndexColorModel model = new IndexColorModel(3, 8, PALETTE, 0, false, -1, DataBuffer.TYPE_BYTE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int f = 0; f < DELAYS.length; f++) {
                BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_INDEXED, model);
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < W; x++) {
                        image.getRaster().setSample(x, y, 0, index(f, x, y));
                    }
                }
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                // Each frame has its own control block. doNotDispose lets frame 2's strip show
                // frame 1, and only frame 2 turns transparency on.
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "doNotDispose");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", f == 2 ? "TRUE" : "FALSE");
                control.setAttribute("delayTime", String.valueOf(DELAYS[f]));
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            // Writes the trailer; the stream is closed by the try block after this.
            writer.endWriteSequence();
        }
        return file;
    }

    private static void assertFrame(int frame, Bitmap bitmap) {
        assertEquals(W, bitmap.getWidth());
        assertEquals(H, bitmap.getHeight());
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                assertEquals("frame " + frame, expected(frame, x, y), bitmap.getPixel(x, y));
            }
        }
    }

    @Test
    public void decodesFramesDelaysAndColours() throws Exception {
        File gif = writeGif("frames.gif");
        File other = new File(gif.getParent(), "other.png");
        try (FileOutputStream out = new FileOutputStream(other)) {
            // The PNG signature followed by junk, so the GIF check must reject it and the decoder
            // must throw.
            out.write("\u0089PNG\r\n\u001a\n-not-a-gif".getBytes("ISO-8859-1"));
        }
        assertTrue(GifUtils.isGifFile(gif.getPath()));
        assertFalse(GifUtils.isGifFile(other.getPath()));
        assertFalse(GifUtils.isGifFile(new File(gif.getParent(), "missing.gif").getPath()));

        GifDecoder decoder = GifDecoder.fromPath(gif.getPath());
        // A path not yet decoded is not valid until read succeeds.
        assertFalse(decoder.isValid());
        try (FileInputStream in = new FileInputStream(gif)) {
            decoder.read(in);
        }
        assertEquals(3, decoder.getFrameCount());
        // Delays become milliseconds: 10 and 30 map to 100 and 300, and 1 is under the minimum and
        // plays as 100.
        assertArrayEquals(new int[] {100, 300, 100}, decoder.getDelays());
        for (int f = 0; f < 3; f++) {
            // Frame 2 is checked against composited colours, so the stored frame files hold whole
            // composited frames.
            assertFrame(f, BitmapFactory.decodeFile(decoder.getFrameFile(f).getPath()));
        }
        // A later decoder of the same path finds the frames already decoded.
        assertTrue(GifDecoder.fromPath(gif.getPath()).isValid());

        try (FileInputStream in = new FileInputStream(other)) {
            GifDecoder.fromPath(other.getPath()).read(in);
            fail("a PNG decoded as a GIF");
        } catch (IOException expected) {
            // A failed read leaves that path without valid decoded frames.
            assertFalse(GifDecoder.fromPath(other.getPath()).isValid());
        }
    }

    @Test
    public void drawableShowsFramesWithTheGifDelays() throws Exception {
        final GifDrawable drawable = new GifDrawable(writeGif("drawable.gif").getPath());
        // awaitReady refuses the main thread, as on a phone; it must return with the first frame in place.
        Thread waiter = new Thread(() -> drawable.awaitReady(20_000));
        waiter.start();
        waiter.join();
        assertEquals(W, drawable.getIntrinsicWidth());
        drawable.setBounds(0, 0, W, H);
        assertFrame(0, draw(drawable));

        // Frame i stays for its delay (100, 300, 100 ms), then the next one shows; the last loops to 0.
        int[] waits = {100, 300, 100};
        for (int i = 0; i < 3; i++) {
            // Idles to 1 ms short of the delay, and the sleep gives the work thread time; the
            // frame must still be i.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waits[i] - 1));
            Thread.sleep(50);
            assertFrame(i, draw(drawable));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            final int next = (i + 1) % 3;
            // The top-right pixel tells the frames apart: at (23,0) the indices are 7, 1 and 2 for
            // frames 0, 1 and 2, so white, red and green.
            TestHost.idleUntil(() -> draw(drawable).getPixel(W - 1, 0) == expected(next, W - 1, 0));
            assertFrame(next, draw(drawable));
        }

        // Hidden, as a view hides it when detached or dropping it, it holds its frame; shown again,
        // it goes on. (One test plays: a frame left pending would outlive it on the work thread.)
        drawable.setVisible(false, false);
        // Hidden for 250 ms, longer than frame 0's 100 ms delay, yet frame 0 must stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Thread.sleep(100);
        assertFrame(0, draw(drawable));
        drawable.setVisible(true, false);
        // Shown again, playback resumes and moves on to frame 1.
        TestHost.idleUntil(() -> draw(drawable).getPixel(W - 1, 0) == expected(1, W - 1, 0));
        assertFrame(1, draw(drawable));
    }

    private static Bitmap draw(GifDrawable drawable) {
        // A new bitmap for each draw, so nothing from an earlier frame can show through.
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
