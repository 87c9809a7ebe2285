/*
 * Checks device helpers under Robolectric. Asset extraction rewrites a target file only when its
 * content differs from the asset. Bitmap decoding takes optional width and height limits. Media
 * reads go through MediaMetadataRetriever, whose shadow returns only the frames and metadata the
 * test registers for a path or data source. The media test sets GlobalHolder's context before
 * calling MediaUtils.
 */
package com.miui.zeus.utils.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.file.IoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void extractsAssetsOnlyWhenChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] asset;
        // The asset's bytes, read once, are the expected content of every extracted copy.
        try (InputStream in = app.getAssets().open("mimo_asset.apk")) {
            asset = IoUtils.toByteArray(in);
        }
        File target = new File(app.getFilesDir(), "copy.apk");
        // The first extract writes the file and returns true; the second finds identical content
        // and returns false.
        assertTrue(AssetUtils.extractAsset(app, "mimo_asset.apk", target.getPath()));
        assertFalse(AssetUtils.extractAsset(app, "mimo_asset.apk", target.getPath()));
        // Appending one byte makes the copy differ, so the next extract rewrites it back to
        // exactly the asset's bytes.
        try (FileOutputStream out = new FileOutputStream(target, true)) {
            out.write(1);
        }
        assertTrue(AssetUtils.extractAsset(app, "mimo_asset.apk", target.getPath()));
        try (InputStream in = new FileInputStream(target)) {
            assertArrayEquals(asset, IoUtils.toByteArray(in));
        }
        // A missing asset gives false from extraction and null from reading.
        assertFalse(AssetUtils.extractAsset(app, "missing", new File(app.getFilesDir(), "m").getPath()));
        assertNull(AssetUtils.readAsset(app, "missing"));
    }

    @Test
    public void decodesAndSamplesBitmaps() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 400x300 PNG gives known dimensions to check decoding and sampling against.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap full = BitmapUtils.decodeFile(png.getPath());
        assertEquals(400, full.getWidth());
        assertEquals(300, full.getHeight());
        // Both limits positive: sampled, then stretched to exactly the limits.
        Bitmap small = BitmapUtils.decodeFile(png.getPath(), 50, 60);
        assertEquals(50, small.getWidth());
        assertEquals(60, small.getHeight());
        // With a zero limit there is no resizing, so the height stays the source's 300.
        assertEquals(300, BitmapUtils.decodeFile(png.getPath(), 50, 0).getHeight());
        // A file that doesn't exist decodes to null.
        assertNull(BitmapUtils.decodeFile(png.getPath() + ".none"));
    }

    @Test
    public void readsFramesAndMetadataAndReleasesTheRetriever() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalHolder.setContext(app);
        File video = new File(app.getFilesDir(), "v.mp4");
        video.createNewFile();
        // Registers an 8x5 frame at time 1000 for this path. The one-argument call returns it,
        // while asking for time 2000 finds no frame and gives null.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000, Bitmap.createBitmap(8, 5, Bitmap.Config.ARGB_8888));
        // Each call ends with release(), which declares IOException on API 35.
        assertEquals(5, MediaUtils.getFrameAtTime(video.getPath()).getHeight());
        assertNull(MediaUtils.getFrameAtTime(2000, video.getPath()));

        // With no metadata the file is not valid media; registering HAS_AUDIO makes it valid.
        assertFalse(MediaUtils.isValidMedia(video.getPath()));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        assertTrue(MediaUtils.isValidMedia(video.getPath()));

        Uri uri = Uri.fromFile(video);
        assertEquals(0, MediaUtils.getVideoHeight(uri));
        // Reads by Uri look metadata up by DataSource, so the height is registered under one built
        // from the same uri. Before that the height reads 0, and the width stays 0 because only
        // the height is set.
        DataSource source = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        assertEquals(720, MediaUtils.getVideoHeight(uri));
        assertEquals(0, MediaUtils.getVideoWidth(uri));
    }
}
