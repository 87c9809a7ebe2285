/*
 * Enumerates ad formats with integer codes 0 to 13, plus -1 for unknown. Ad and AdIntent read the
 * code from JSON and convert it through valueOf, and AdIntent.toJson writes value() back out.
 */
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_NATIVE(0), // native广告

    AD_SPLASH(1), // 开屏广告

    AD_INTERSTITIAL(2), // 插入屏广告

    AD_GAME_VIDEO(3),

    AD_VIDEO(4), // 视频广告

    AD_BANNER(5), // Banner广告
    
    AD_CUSTOM_NEWSFEED(6), //自渲染信息流

    AD_STANDARD_NEWSFEED(7), //标准信息流
    
    AD_PLASTER_VIDEO(8),
    
    AD_STANDARD_VIDEO_NEWSFEED(9), // 标准视频信息流
    
    AD_FLOAT_AD(10), // 悬浮广告

    AD_STIMULATE_DOWNLOAD(11), // 刺激下载广告
    
    AD_REWARDED_VIDEO(12),

    AD_TEMPLATE(13),

    AD_UNKNOWN(-1);

    /**
     * The constructor overwrites this initial 0 for every constant, so each constant holds its
     * declared code.
     */
    private int mValue = 0;

    private AdType(int value) {
        mValue = value;
    }

    /**
     * Only -1 maps to AD_UNKNOWN. A code that no constant has throws RuntimeException. Ad's
     * constructor lets that propagate, while AdIntent.deserialize catches it.
     */
    public static AdType valueOf(int adType) {
        // Each case label equals the code declared for the constant it returns, so
        // valueOf(t.value()) gives t for every constant. For example, 12 gives AD_REWARDED_VIDEO
        // and 9 gives AD_STANDARD_VIDEO_NEWSFEED.
        switch (adType) {
            case 0:
                return AD_NATIVE;
            case 1:
                return AD_SPLASH;
            case 2:
                return AD_INTERSTITIAL;
            case 3:
                return AD_GAME_VIDEO;
            case 4:
                return AD_VIDEO;
            case 5:
                return AD_BANNER;
            case 6:
            	return AD_CUSTOM_NEWSFEED;
            case 7:
            	return AD_STANDARD_NEWSFEED;
            case 8:
            	return AD_PLASTER_VIDEO;
            case 9:
            	return AD_STANDARD_VIDEO_NEWSFEED;
            case 10:
            	return AD_FLOAT_AD;
            case 11:
            	return AD_STIMULATE_DOWNLOAD;
            case 12:
            	return AD_REWARDED_VIDEO;
            case 13:
            	return AD_TEMPLATE;
            case -1:
                return AD_UNKNOWN;
            default:
                throw new RuntimeException("adType " + adType + " not found");
        }
    }

    public int value() {
        return mValue;
    }
}
