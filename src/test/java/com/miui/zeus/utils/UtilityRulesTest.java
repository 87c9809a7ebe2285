/*
 * Checks utility helpers against independent references. Hashes are compared with MessageDigest
 * and with Guava's MurmurHash3. The JSON and collection getters are checked against their fallback
 * values. Path, store and uninstall helpers are checked against Robolectric's shadows.
 * pathsMarketAndUninstall changes shadow state partway through by setting emulated storage and
 * granting a permission, so its assertions before and after that change depend on their order.
 */
package com.miui.zeus.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.google.common.hash.Hashing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    /**
     * BigInteger drops leading zero bytes, and %0Nx with N set to twice the byte count puts them
     * back. A 16-byte MD5 whose first byte is 0 therefore still gives 32 lowercase characters.
     */
    private static String hex(String algorithm, byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    @Test
    public void hashesMatchIndependentDigests() throws Exception {
        // An input whose MD5 starts with a zero byte shows the leading zeros are kept.
        byte[] zeroLed = null;
        // Tries x0, x1 and so on until an MD5 starts with a zero byte; about one input in 256
        // does, and the search is the same on every run.
        for (int i = 0; zeroLed == null; i++) {
            byte[] b = ("x" + i).getBytes("UTF-8");
            if (MessageDigest.getInstance("MD5").digest(b)[0] == 0) {
                zeroLed = b;
            }
        }
        assertEquals(hex("MD5", zeroLed), HashUtils.md5Hex(zeroLed));
        // Here a null string hashes like zero bytes, while an empty string gives null from the
        // digest variant.
        assertEquals(hex("MD5", new byte[0]), HashUtils.md5HexOfString(null));
        assertNull(HashUtils.md5DigestHexOfString(""));

        // Seed 1 makes the 10000 bytes the same on every run, so a failure reproduces.
        byte[] content = new byte[10000];
        new java.util.Random(1).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blob");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // The same bytes come back in uppercase hex from md5HexOfFile and in lowercase hex from
        // md5DigestHexOfFile.
        assertEquals(hex("MD5", content).toUpperCase(), HashUtils.md5HexOfFile(file));
        assertEquals(hex("MD5", content), HashUtils.md5DigestHexOfFile(file));
        assertEquals(hex("SHA-1", content), HashUtils.sha1HexOfFile(file));
        // A missing file yields null rather than an exception.
        assertNull(HashUtils.md5HexOfFile(new File(file.getParent(), "missing")));

        // Every tail length and bytes with the sign bit set, against Guava's MurmurHash3.
        for (int length = 0; length <= 9; length++) {
            // The mask clears the sign bit, so a Guava result of 0x80000001 is compared as 1.
            int expected = Hashing.murmur3_32_fixed(42).hashBytes(content, 0, length).asInt() & 0x7fffffff;
            assertEquals("length " + length, expected, HashUtils.murmur3Hash32(content, length, 42));
        }
    }

    @Test
    public void jsonAndCollectionHelpersFallBackAsDocumented() throws Exception {
        // The input mixes a numeric string, a number beyond int range and arrays of mixed element
        // types, so that both conversions and fallbacks run.
        JSONObject json = new JSONObject("{\"n\":\"12\",\"l\":5000000000,\"s\":\"v\","
                + "\"a\":[1,\"2\",\"x\"],\"strs\":[\"p\",3,\"q\"],\"objs\":[{\"k\":\"v0\"},7]}");
        // The string "12" converts to Integer 12, and a missing key falls back to the default 5.
        assertEquals(Integer.valueOf(12), JSONUtils.getValue("n", json, 5, Integer.class));
        assertEquals(Integer.valueOf(5), JSONUtils.getValue("none", json, 5, Integer.class));
        // 5000000000 is above Integer.MAX_VALUE and is read only as a Long.
        assertEquals(Long.valueOf(5000000000L), JSONUtils.getValue("l", json, 0L, Long.class));
        assertNull(JSONUtils.getValue("none", json, null, Integer.class));
        // A value of the wrong type gives null, not the supplied default object.
        assertNull(JSONUtils.getValue("s", json, new JSONObject(), JSONObject.class));
        // Elements convert one by one: 1 and "2" become 1 and 2, "x" takes the default 0, and a
        // missing key gives no array at all.
        assertArrayEquals(new Integer[] {1, 2, 0}, JSONUtils.getArray("a", json, 0, Integer.class));
        assertNull(JSONUtils.getArray("none", json, 0, Integer.class));
        // A null object gives 0, not the supplied default 9.
        assertEquals(0L, JSONUtils.getLong(null, "l", 9L));
        // Only string elements are kept, so the number 3 is dropped.
        assertEquals(Arrays.asList("p", "q"), JSONUtils.getStringList(json, "strs", null));
        JSONArray objs = json.getJSONArray("objs");
        // Index 0 is an object holding k; index 1 is the number 7, so the fallback "f" is
        // returned.
        assertEquals("v0", JSONUtils.getStringFromArray(objs, "k", 0, "f"));
        assertEquals("f", JSONUtils.getStringFromArray(objs, "k", 1, "f"));

        // An index past the end gives null instead of throwing.
        assertNull(CollectionUtils.getOrNullFromList(Arrays.asList("a"), 1));
        assertTrue(CollectionUtils.isEmptyCollection(null) && CollectionUtils.notEmptyMap(Collections.singletonMap(1, 1)));

        // Counts per key; a key never incremented reads 0.
        CounterMap<String> counts = new CounterMap<>();
        counts.increment("a");
        counts.increment("a");
        assertEquals(2, counts.getCount("a"));
        assertEquals(0, counts.getCount("b"));
    }

    @Test
    public void pathsMarketAndUninstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cache dir has no trailing separator, while the shared dir ends with "/".
        assertEquals(new File(app.getFilesDir(), "cache").getAbsolutePath(), PathUtils.getCacheDir(app));
        assertEquals(new File(app.getFilesDir(), "shared").getPath() + "/", PathUtils.getSharedDir(app));
        // getLogFile leaves an actual file in place, not just a path.
        assertTrue(PathUtils.getLogFile(app, "l.txt").isFile());
        // Without the storage permission the app's own external dir is used, else the public root.
        assertEquals(app.getExternalFilesDir(null).getPath(), PathUtils.getStorageDir(app));
        // Emulated storage plus the granted permission move getStorageDir to the external root,
        // and the download dir becomes mimoDownload under it.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root, PathUtils.getStorageDir(app));
        assertEquals(new File(root, "mimoDownload").getAbsolutePath(), PathUtils.getDownloadDir(app));

        // Not a MIUI system: the international build flag is off.
        assertEquals(MarketPackages.MARKET_PACKAGE, MarketPackages.getStorePackage());

        // uninstallApk reaches the hidden PackageManager.deletePackage with the package name (the
        // shadow keeps it pending; it can't complete a delete whose observer is null).
        new AppInstaller().uninstallApk(app, "com.example.other");
        // Reads the shadow's static pendingDeleteCallbacks map by reflection; a key for the
        // package shows that the delete call arrived.
        Map<String, ?> pending = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "pendingDeleteCallbacks");
        assertTrue(pending.containsKey("com.example.other"));
    }
}
