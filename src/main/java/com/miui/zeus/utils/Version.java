package com.miui.zeus.utils;

import android.text.TextUtils;

/**
 * A version "major.minor.patch" of the SDK or a plugin, e.g. "2.4.1". Anything else, including
 * null, "" and negative numbers, gives an invalid version, which equals every other invalid one and
 * prints as "".
 */
public final class Version {
    private static final int INVALID = -1;

    private final int mMajor;
    private final int mMinor;
    private final int mPatch;

    public Version(int major, int minor, int patch) {
        if (major < 0 || minor < 0 || patch < 0) {
            mMajor = INVALID;
            mMinor = INVALID;
            mPatch = INVALID;
        } else {
            mMajor = major;
            mMinor = minor;
            mPatch = patch;
        }
    }

    public Version(String version) {
        this(parse(version));
    }

    private Version(int[] parts) {
        this(parts[0], parts[1], parts[2]);
    }

    /**
     * The three numbers of "a.b.c", or INVALID ones when the string does not have exactly three
     * parts made of digits.
     */
    private static int[] parse(String version) {
        int[] invalid = {INVALID, INVALID, INVALID};
        if (TextUtils.isEmpty(version)) {
            return invalid;
        }
        String[] parts = version.split("\\.", -1);
        if (parts.length != 3) {
            return invalid;
        }
        int[] numbers = new int[3];
        for (int i = 0; i < 3; i++) {
            if (parts[i].isEmpty() || !TextUtils.isDigitsOnly(parts[i])) {
                return invalid;
            }
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return invalid;
            }
        }
        return numbers;
    }

    public boolean isValid() {
        return mMajor != INVALID;
    }

    /**
     * Strictly newer: an equal version is not newer.
     */
    public boolean isNewerThan(Version other) {
        if (mMajor != other.mMajor) {
            return mMajor > other.mMajor;
        }
        if (mMinor != other.mMinor) {
            return mMinor > other.mMinor;
        }
        return mPatch > other.mPatch;
    }

    /**
     * Whether a plugin of this version can serve the given SDK version: the same major, and a minor
     * not lower than the SDK's, so a newer plugin stays backward compatible with an older SDK while
     * an older plugin may lack what a newer SDK calls. The patch number does not matter.
     */
    public boolean isCompatibleWith(Version sdk) {
        return isValid() && sdk.isValid() && mMajor == sdk.mMajor && mMinor >= sdk.mMinor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Version)) {
            return false;
        }
        Version other = (Version) o;
        return mMajor == other.mMajor && mMinor == other.mMinor && mPatch == other.mPatch;
    }

    @Override
    public int hashCode() {
        return (mMajor * 31 + mMinor) * 31 + mPatch;
    }

    @Override
    public String toString() {
        return isValid() ? mMajor + "." + mMinor + "." + mPatch : "";
    }
}
