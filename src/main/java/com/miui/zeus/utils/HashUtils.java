/*
 * Computes hex and Base64 digests of bytes, strings and files, plus a 32-bit Murmur3-style hash.
 * MD5 of bytes goes through BigInteger and zero-padded formatting. The file digests and
 * md5DigestHexOfString instead feed MessageDigest and convert each byte with toHex. The helpers
 * differ on failure and on case: md5Hex yields an empty string, the file methods and
 * md5DigestHexOfString yield null, and md5HexOfFile returns uppercase hex while the other hex
 * results are lowercase.
 */
package com.miui.zeus.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.file.FileUtils;
import com.miui.zeus.utils.file.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {
    public static final int HASH_MULTIPLIER = 131;
    private static final String TAG = "HashUtils";
    private static final String[] HEX_DIGITS = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    private HashUtils() {
    }

    public static String md5Hex(byte[] source) {
        String s = "";

        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(source);
            byte[] md5 = algorithm.digest();
            // Signum 1 keeps the digest non-negative, and the 032 width restores the leading zeros
            // that BigInteger drops, so a success always gives 32 hex digits. If MD5 fails, s
            // stays empty.
            BigInteger md5BI = new BigInteger(1, md5);
            s = String.format("%1$032X", md5BI);
        } catch (Exception e) {
        }

        return s.toLowerCase();
    }

    public static String md5HexOfString(String source) {
        if (source == null) {
            source = "";
        }

        // A null source hashes as the empty string; getBytes uses the platform default charset.
        return md5Hex(source.getBytes());
    }

    /**
     * Returns null for a missing file or any read error, and the stream is closed in finally on
     * every path.
     */
    public static String md5HexOfFile(File file) {
        if (!FileUtils.isFileExists(file)) {
            return null;
        } else {
            InputStream inputStream = null;

            String result;
            try {
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                MessageDigest algorithm = MessageDigest.getInstance("MD5");
                int len;
                while ((len = inputStream.read(buffer)) >= 0) {
                    algorithm.update(buffer, 0, len);
                }

                byte[] md5 = algorithm.digest();
                BigInteger md5BI = new BigInteger(1, md5);
                return String.format("%1$032X", md5BI);
            } catch (Exception e) {
                result = null;
            } finally {
                IoUtils.closeQuietly(inputStream);
            }

            return result;
        }
    }

    public static final String sha1HexOfFile(File file) {
        return digestFileHex(file, "SHA");
    }

    public static final String md5DigestHexOfString(String str) {
        // Null and empty input both return null, unlike md5HexOfString, which hashes them as the
        // empty string.
        if (TextUtils.isEmpty(str)) {
            return null;
        } else {
            MessageDigest digest = null;

            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }

            digest.update(str.getBytes());
            byte[] bytes = digest.digest();
            return toHex(bytes);
        }
    }

    public static final String md5DigestHexOfFile(File file) {
        return digestFileHex(file, "MD5");
    }

    private static final String digestFileHex(File file, String algorithm) {
        byte[] buffer = new byte[1024];
        int readBytes = 0;

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "encodeFile", e);
            return null;
        }

        try {
            // An unknown algorithm name is logged and reaches the trailing return null, so every
            // failure ends in null.
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            while ((readBytes = is.read(buffer)) > 0) {
                digest.update(buffer, 0, readBytes);
            }

            byte[] bytes = digest.digest();
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "encodeFile", e);
        } catch (IOException e) {
            Logger.error(TAG, "encodeFile", e);
            return null;
        } finally {
            IoUtils.closeQuietly(is);
        }

        return null;
    }

    private static String toHex(byte[] digestByte) {
        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < digestByte.length; ++i) {
            stringBuffer.append(byteToHex(digestByte[i]));
        }

        return stringBuffer.toString();
    }

    /**
     * Maps a signed byte to two lowercase hex digits: -1 becomes n = 255, giving d1 = 15 and d2 =
     * 15, so "ff".
     */
    private static String byteToHex(byte b) {
        int n = b;
        if (b < 0) {
            n = 256 + b;
        }

        int d1 = n / 16;
        int d2 = n % 16;
        return HEX_DIGITS[d1] + HEX_DIGITS[d2];
    }

    /**
     * Reads input four bytes at a time as little-endian ints, mixes in the 1 to 3 leftover bytes,
     * then applies the final avalanche. Only the first length bytes are read, so length must not
     * exceed input.length.
     */
    public static int murmur3Hash32(byte[] input, int length, int seed) {
        int firstMultiplier = -862048943;
        int secondMultiplier = 461845907;
        int h1 = seed;
        // Rounds length down to a multiple of 4; for example, length 7 gives end 4 and leaves 3
        // tail bytes.
        int end = length & -4;

        int k1;
        for (int i = 0; i < end; i += 4) {
            // The top byte needs no 255 mask, because the shift by 24 pushes its sign-extension
            // bits out of the int.
            k1 = (input[i] & 255 | (input[i + 1] & 255) << 8 | (input[i + 2] & 255) << 16 | input[i + 3] << 24) * firstMultiplier;
            k1 = Integer.rotateLeft(k1, 15);
            k1 *= secondMultiplier;
            h1 ^= k1;
            h1 = Integer.rotateLeft(h1, 13);
            h1 = h1 * 5 + -430675100;
        }

        // mix in the remaining 1-3 tail bytes
        k1 = 0;
        // The cases fall through so that a 3-byte tail also collects bytes 1 and 0 before the
        // shared mixing under case 1; the final mask keeps the result in 0..Integer.MAX_VALUE.
        switch (length & 3) {
            case 3:
                k1 = (input[end + 2] & 255) << 16;
            case 2:
                k1 |= (input[end + 1] & 255) << 8;
            case 1:
                k1 = (k1 | input[end] & 255) * firstMultiplier;
                k1 = Integer.rotateLeft(k1, 15);
                k1 *= secondMultiplier;
                h1 ^= k1;
                break;
            default:
                break;
        }

        h1 ^= length;
        h1 ^= h1 >>> 16;
        h1 *= -2048144789;
        h1 ^= h1 >>> 13;
        h1 *= -1028477387;
        h1 ^= h1 >>> 16;
        return h1 & Integer.MAX_VALUE;
    }

    /**
     * Hashes the UTF-8 bytes of input with SHA-256; a null input or any other failure returns
     * null.
     */
    public static String sha256Base64(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] inputBytes = input.getBytes("utf-8");
            messageDigest.update(inputBytes);
            // URL-safe and unpadded, so the output has no '=', '+' or '/'.
            return Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE | Base64.NO_PADDING);
        } catch (Exception e) {
            return null;
        }
    }

}
