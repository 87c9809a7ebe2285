package com.miui.zeus.gif;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.HashUtils;
import com.miui.zeus.utils.file.FileUtils;
import com.miui.zeus.utils.file.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF into one PNG file per frame, each frame composited onto a canvas of the logical
 * screen size. The files live in a sub-folder of CACHE_DIR named after the GIF's path, with an
 * index file of the frame delays, so a later decoder for the same path reuses them while they are
 * present.
 */
public class GifDecoder {

    private static final String TAG = "GifDecoder";

    /**
     * Parent of the per-GIF folders. fromPath sets it to "gif" under the app cache dir while it is
     * null.
     */
    static String CACHE_DIR;

    private static final String INDEX_FILE = "index";

    private static final String FRAME_SUFFIX = ".png";

    /**
     * Delays under 2/100 s are played as 100 ms, as browsers do; most such GIFs mean "no delay
     * given".
     */
    private static final int MIN_DELAY = 2;

    private static final int DEFAULT_DELAY_MS = 100;

    private static final int MAX_CODES = 4096;

    /**
     * Start row and row step of the four interlace passes.
     */
    private static final int[] PASS_START = {0, 4, 2, 1};
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    /**
     * Null when the path was null or empty; such a decoder is never valid.
     */
    private final File dir;

    private int[] delays;

    private GifDecoder(File dir) {
        this.dir = dir;
    }

    public static GifDecoder fromPath(String path) {
        if (CACHE_DIR == null) {
            CACHE_DIR = new File(GlobalHolder.getContext().getCacheDir(), "gif").getAbsolutePath();
        }
        if (TextUtils.isEmpty(path)) {
            return new GifDecoder(null);
        }
        return new GifDecoder(new File(CACHE_DIR, HashUtils.md5HexOfString(path)));
    }

    /**
     * True when the frames are decoded, by read or by an earlier decoder of the same path, and
     * every frame file is still present.
     */
    public boolean isValid() {
        int[] frameDelays = loadDelays();
        if (frameDelays == null || frameDelays.length == 0) {
            return false;
        }
        for (int i = 0; i < frameDelays.length; i++) {
            if (!getFrameFile(i).isFile()) {
                return false;
            }
        }
        return true;
    }

    public int getFrameCount() {
        int[] frameDelays = loadDelays();
        return frameDelays == null ? 0 : frameDelays.length;
    }

    /**
     * Delay of each frame in ms; null before any frame is decoded.
     */
    public int[] getDelays() {
        return loadDelays();
    }

    public File getFrameFile(int index) {
        return new File(dir, index + FRAME_SUFFIX);
    }

    /**
     * Decodes the whole GIF and writes its frames and index. The caller closes the stream.
     */
    public void read(InputStream input) throws IOException {
        delays = null;
        InputStream in = new BufferedInputStream(input);
        byte[] header = new byte[6];
        for (int i = 0; i < header.length; i++) {
            header[i] = (byte) readByte(in);
        }
        if (header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
            throw new IOException("Not a GIF");
        }
        // Logical screen descriptor.
        int width = readShort(in);
        int height = readShort(in);
        int packed = readByte(in);
        readByte(in); // background colour index: disposal 2 clears to transparent, as browsers do
        readByte(in); // pixel aspect ratio
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(in, packed) : null;

        dir.mkdirs();
        int[] canvas = new int[width * height];
        int[] saved = null;
        List<Integer> frameDelays = new ArrayList<Integer>();
        // From the graphic control extension; each applies to the next image only.
        int disposal = 0;
        int delay = 0;
        int transparent = -1;
        // The previous frame's disposal and rectangle.
        int lastDisposal = 0;
        int lastX = 0;
        int lastY = 0;
        int lastWidth = 0;
        int lastHeight = 0;
        while (true) {
            int block = in.read();
            if (block == 0x21) {
                int label = readByte(in);
                if (label == 0xF9) {
                    readByte(in); // block size, always 4
                    int flags = readByte(in);
                    disposal = (flags >> 2) & 7;
                    delay = readShort(in);
                    int index = readByte(in);
                    transparent = (flags & 1) != 0 ? index : -1;
                }
                // The terminator of the control extension, or all sub-blocks of the application,
                // comment and plain text extensions.
                readBlocks(in);
            } else if (block == 0x2C) {
                int x = readShort(in);
                int y = readShort(in);
                int frameWidth = readShort(in);
                int frameHeight = readShort(in);
                int flags = readByte(in);
                int[] table = (flags & 0x80) != 0 ? readColorTable(in, flags) : globalTable;
                if (table == null) {
                    throw new IOException("No colour table for frame " + frameDelays.size());
                }
                byte[] pixels = new byte[frameWidth * frameHeight];
                int count = decodeLzw(in, pixels);

                if (lastDisposal == 2) {
                    fillRect(canvas, width, height, lastX, lastY, lastWidth, lastHeight);
                } else if (lastDisposal == 3 && saved != null) {
                    System.arraycopy(saved, 0, canvas, 0, canvas.length);
                }
                if (disposal == 3) {
                    saved = canvas.clone();
                }
                drawFrame(canvas, width, height, x, y, frameWidth, frameHeight, (flags & 0x40) != 0,
                        pixels, count, table, transparent);
                writeFrame(canvas, width, height, getFrameFile(frameDelays.size()));
                frameDelays.add(delay < MIN_DELAY ? DEFAULT_DELAY_MS : delay * 10);

                lastDisposal = disposal;
                lastX = x;
                lastY = y;
                lastWidth = frameWidth;
                lastHeight = frameHeight;
                disposal = 0;
                delay = 0;
                transparent = -1;
            } else {
                // 0x3B trailer, end of stream, or a byte that starts no block.
                break;
            }
        }
        if (frameDelays.isEmpty()) {
            throw new IOException("No frame in the GIF");
        }
        int[] result = new int[frameDelays.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = frameDelays.get(i);
        }
        writeIndex(result);
        delays = result;
        Logger.debug(TAG, "Decoded " + result.length + " frames of " + width + "x" + height + " into " + dir);
    }

    private int[] loadDelays() {
        if (delays == null && dir != null) {
            delays = readIndex();
        }
        return delays;
    }

    /**
     * Reads the index written by an earlier read; null when there is none or it can't be parsed.
     */
    private int[] readIndex() {
        File index = new File(dir, INDEX_FILE);
        if (!index.isFile()) {
            return null;
        }
        try {
            String[] parts = FileUtils.readFileToString(index).trim().split(",");
            int[] result = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.parseInt(parts[i]);
            }
            return result;
        } catch (Exception e) {
            Logger.warn(TAG, "Could not read the gif index " + index, e);
            return null;
        }
    }

    /**
     * Written last and renamed into place, so an index names only frames already written.
     */
    private void writeIndex(int[] frameDelays) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < frameDelays.length; i++) {
            text.append(i == 0 ? "" : ",").append(frameDelays[i]);
        }
        File tmp = new File(dir, INDEX_FILE + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(text.toString().getBytes("UTF-8"));
        } finally {
            IoUtils.closeQuietly(out);
        }
        if (!tmp.renameTo(new File(dir, INDEX_FILE))) {
            throw new IOException("Could not write the gif index in " + dir);
        }
    }

    private static void writeFrame(int[] canvas, int width, int height, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Could not write the frame " + file);
            }
        } finally {
            IoUtils.closeQuietly(out);
            bitmap.recycle();
        }
    }

    /**
     * Draws the first count decoded pixels of a frame, skipping the transparent index and what
     * lies outside the canvas. Interlaced frames store rows 0, 8, 16.., then 4, 12.., then 2, 6..,
     * then 1, 3...
     */
    private static void drawFrame(int[] canvas, int width, int height, int x, int y, int frameWidth,
            int frameHeight, boolean interlaced, byte[] pixels, int count, int[] table, int transparent) {
        int pass = 0;
        int row = 0;
        int step = interlaced ? PASS_STEP[0] : 1;
        int i = 0;
        for (int r = 0; r < frameHeight && i < count; r++) {
            int cy = y + row;
            for (int c = 0; c < frameWidth && i < count; c++, i++) {
                int index = pixels[i] & 0xFF;
                int cx = x + c;
                if (index != transparent && cx < width && cy < height) {
                    canvas[cy * width + cx] = table[index];
                }
            }
            row += step;
            while (interlaced && row >= frameHeight && pass < PASS_START.length - 1) {
                pass++;
                row = PASS_START[pass];
                step = PASS_STEP[pass];
            }
        }
    }

    private static void fillRect(int[] canvas, int width, int height, int x, int y, int w, int h) {
        for (int cy = y; cy < y + h && cy < height; cy++) {
            for (int cx = x; cx < x + w && cx < width; cx++) {
                canvas[cy * width + cx] = 0;
            }
        }
    }

    /**
     * Decodes the LZW image data that follows an image descriptor into colour indices and returns
     * how many pixels it gave; truncated or broken data stops early, and the rest stays undrawn.
     * Codes are read least significant bit first and grow from minCodeSize + 1 up to 12 bits.
     */
    private static int decodeLzw(InputStream in, byte[] pixels) throws IOException {
        int minCodeSize = readByte(in);
        byte[] data = readBlocks(in);
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int c = 0; c < clear; c++) {
            suffix[c] = (byte) c;
        }
        int bits = 0;
        int bitCount = 0;
        int pos = 0;
        int count = 0;
        int old = -1;
        int first = 0;
        while (count < pixels.length) {
            while (bitCount < codeSize) {
                if (pos == data.length) {
                    return count;
                }
                bits |= (data[pos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (old == -1) {
                // The first code after a clear is a single index.
                if (code >= clear) {
                    break;
                }
                pixels[count++] = (byte) code;
                old = code;
                first = code;
                continue;
            }
            int current = code;
            int top = 0;
            if (code >= next) {
                // Only the code being defined now may appear: old's string plus its first index.
                if (code > next) {
                    break;
                }
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            while (top > 0 && count < pixels.length) {
                pixels[count++] = stack[--top];
            }
            if (next < MAX_CODES) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
        }
        return count;
    }

    /**
     * A colour table of 2^(n+1) RGB entries, n being the low three bits of the packed field, as
     * opaque ARGB; indices past its end are transparent.
     */
    private static int[] readColorTable(InputStream in, int packed) throws IOException {
        int size = 2 << (packed & 7);
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            table[i] = 0xFF000000 | (readByte(in) << 16) | (readByte(in) << 8) | readByte(in);
        }
        return table;
    }

    /**
     * Reads data sub-blocks (a length byte, then that many bytes) up to the zero-length terminator.
     */
    private static byte[] readBlocks(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = readByte(in)) > 0) {
            for (int i = 0; i < size; i++) {
                out.write(readByte(in));
            }
        }
        return out.toByteArray();
    }

    private static int readShort(InputStream in) throws IOException {
        return readByte(in) | (readByte(in) << 8);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Truncated GIF");
        }
        return b;
    }
}
