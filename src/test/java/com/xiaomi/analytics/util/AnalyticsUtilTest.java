/*
 * Checks several small helpers: MD5 hex against the JDK digest, stream reading and closing,
 * copying an asset to a file, the network level of the active connection, comparing signature
 * arrays, TaskRunner, and the AnalyticsLog switch. All run against Robolectric's application,
 * shadowed connectivity and telephony services, and ShadowLog.
 */
package com.xiaomi.analytics.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilTest {

    @Test
    public void digestsStreamsAndAssets() throws Exception {
        byte[] data = "analytics".getBytes("UTF-8");
        // BigInteger(1, ...) keeps the digest positive, and %032x pads it with leading zeros to 32
        // hex digits.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))), DigestUtils.md5Hex(data));
        assertEquals("", DigestUtils.md5Hex(""));
        // Both empty and null input give the empty string.
        assertEquals("", DigestUtils.md5Hex((byte[]) null));

        final AtomicBoolean closed = new AtomicBoolean();
        // The overridden close() records that readBytes closed the stream it was given.
        ByteArrayInputStream in = new ByteArrayInputStream(data) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        assertArrayEquals(data, IoUtils.readBytes(in, 0));
        assertTrue(closed.get());
        // A null stream gives null rather than throwing.
        assertNull(IoUtils.readBytes(null));

        Application app = RuntimeEnvironment.getApplication();
        File dest = new File(app.getFilesDir(), "analytics.apk");
        AssetUtils.extractAssetFile(app, "mimo_asset.apk", dest.getPath());
        byte[] asset = IoUtils.readBytes(app.getAssets().open("mimo_asset.apk"));
        // The extracted file must hold the asset's bytes exactly.
        assertArrayEquals(asset, IoUtils.readBytes(new FileInputStream(dest)));
        // Same content: left alone; other content: replaced.
        assertTrue(dest.setLastModified(1000));
        AssetUtils.extractAssetFile(app, "mimo_asset.apk", dest.getPath());
        assertEquals(1000, dest.lastModified());
        // Writing a single byte gives the file different content, so the next extract must replace
        // it.
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(1);
        }
        AssetUtils.extractAssetFile(app, "mimo_asset.apk", dest.getPath());
        assertArrayEquals(asset, IoUtils.readBytes(new FileInputStream(dest)));
    }

    @Test
    public void networkLevelFollowsTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the level is 0.
        assertEquals(0, NetworkUtils.getNetworkLevel(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi gives level 10, without looking at the telephony type.
        assertEquals(10, NetworkUtils.getNetworkLevel(app));
        // A metered (mobile) network: the telephony network type gives the generation.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Each pair maps a telephony type to its expected level: EDGE 1, HSPAP 2, LTE 3, UNKNOWN
        // 0.
        int[][] levels = {{TelephonyManager.NETWORK_TYPE_EDGE, 1}, {TelephonyManager.NETWORK_TYPE_HSPAP, 2},
                {TelephonyManager.NETWORK_TYPE_LTE, 3}, {TelephonyManager.NETWORK_TYPE_UNKNOWN, 0}};
        for (int[] level : levels) {
            shadowOf(tm).setNetworkType(level[0]);
            // The message names the type, so a failure shows which one was wrong.
            assertEquals("type " + level[0], level[1], NetworkUtils.getNetworkLevel(app));
        }
    }

    @Test
    public void signaturesTasksAndLogs() throws Exception {
        Signature a = new Signature("0a0b");
        Signature b = new Signature("0c0d");
        // Two null arrays give 1, while one null array gives -1.
        assertEquals(1, SignatureUtils.compareSignatures(null, null));
        assertEquals(-1, SignatureUtils.compareSignatures(null, new Signature[] {a}));
        // [a, b, a] against [b, a] gives 0, so order and duplicates do not matter.
        assertEquals(0, SignatureUtils.compareSignatures(new Signature[] {a, b, a}, new Signature[] {b, a}));
        // [a] against [a, b] gives -3.
        assertEquals(-3, SignatureUtils.compareSignatures(new Signature[] {a}, new Signature[] {a, b}));
        // The private static certificateHex field is read by reflection to build a signature that
        // counts as trusted.
        Signature trusted = new Signature((String) ReflectionHelpers.getStaticField(SignatureUtils.class, "certificateHex"));
        assertTrue(SignatureUtils.isTrustedSignature(new Signature[] {trusted}));
        // Adding a signature that is not trusted makes the whole array untrusted, and a null array
        // is never trusted.
        assertFalse(SignatureUtils.isTrustedSignature(new Signature[] {trusted, a}));
        assertFalse(SignatureUtils.isTrustedSignature(null));

        CountDownLatch ran = new CountDownLatch(1);
        TaskRunner.execute(ran::countDown);
        // Waits up to 5 seconds for the runnable to count down; a timeout fails the test.
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        ShadowLog.clear();
        AnalyticsLog.enabled = false;
        AnalyticsLog.error("T", "hidden");
        AnalyticsLog.enabled = true;
        AnalyticsLog.warn("T", "shown");
        // Only the warning logged while enabled appears, under the tag "Analytics-Api-" + "T".
        assertEquals(1, ShadowLog.getLogsForTag("Analytics-Api-T").size());
    }
}
