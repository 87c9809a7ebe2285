/*
 * Checks how NativeAdInfo, CacheAssets and AdIntent read their JSON, which flags they derive from
 * it, and what they write back. It also checks the defaults used when fields are absent and the
 * null returned for unusable input. For the enums AdType, AdError and ActivityViewType, it checks
 * that their values map back to themselves through valueOf, and which fallback constants answer
 * unknown numbers. Two MimoAdEvent names are also checked.
 */
package com.xiaomi.ad.common.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.ad.common.pojo.gdt.GDTReportModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdDataTest {

    @Test
    public void nativeAdInfoReadsTheAdAndGivesItBack() throws Exception {
        // The id of 3000000000 is above Integer.MAX_VALUE (2147483647), so it only survives if the
        // id is held as a long.
        String json = "{\"id\":3000000000,\"ex\":\"pass\",\"title\":\"T\",\"summary\":\"S\","
                + "\"landingPageUrl\":\"https://land\",\"actionUrl\":\"https://apk\",\"packageName\":\"com.app\","
                + "\"targetType\":6,\"adStyle\":20,\"materialType\":2,\"width\":720,\"height\":1280,"
                + "\"dspShowName\":\"guangdiantong\",\"assets\":[\"https://img\",42],"
                + "\"viewMonitorUrls\":[\"https://v1\",\"https://v2\"],\"startDownloadMonitorUrls\":[\"https://sd\"],"
                + "\"finishDownloadMonitorUrls\":[\"https://fd\"],"
                + "\"parameters\":{\"pn\":\"com.deep\",\"h5adm\":\"<p>\",\"duration\":3}}";
        NativeAdInfo info = NativeAdInfo.deserialize(json);
        assertEquals(3000000000L, info.getId());
        assertEquals("pass", info.getAdPassBack());
        // The numeric asset 42 is turned into the string "42".
        assertEquals(Arrays.asList("https://img", "42"), info.getAssets());
        // With targetType 6 and this dspShowName the ad counts as a GDT download ad, which is a
        // download ad but not a landing-page jump.
        assertTrue(info.isGDTDownload() && info.isDownloadAd() && !info.isJumpLandingPageUrl());
        // adStyle 20 makes it a vertical interstitial, and materialType 2 a GIF picture.
        assertTrue(info.isVerticalInterstitialAd() && info.isMaterialGifPicture());
        // 720 / 1280 = 0.5625, which is exact in binary, so a delta of 0 is enough.
        assertEquals(0.5625, info.getH5WLRatio(), 0);
        assertEquals(NativeAdInfo.DEFAULT_EXPIRE_TIME, info.getExpireTime());
        // The minimum show time is taken from parameters.duration, which is 3.
        assertEquals(3, info.getMinShowTime());
        // Comparing against a re-parsed JSONObject gives the expected string org.json's own key
        // order and formatting.
        assertEquals(new JSONObject(json).toString(), info.toString());

        GDTReportModel gdt = info.getGDTModel();
        // The click URL comes from landingPageUrl, and the view monitor URL is the first of
        // viewMonitorUrls.
        assertEquals("https://land", gdt.getClickUrl());
        assertEquals("https://v1", gdt.getViewMonitorUrl());
        assertNull(gdt.getStartInstallMonitorUrl());

        // Absent fields: empty strings, null lists, the default expiry, no GDT model.
        NativeAdInfo bare = NativeAdInfo.deserialize("{\"expireTime\":5000}");
        // A missing id reads as 0, while a missing string reads as "", not null.
        assertEquals(0, bare.getId());
        assertEquals("", bare.getAdPassBack());
        assertEquals("", bare.getTitle());
        assertNull(bare.getViewMonitorUrls());
        assertEquals(5000, bare.getExpireTime());
        assertFalse(bare.isDownloadAd() || bare.isMaterialVideo() || bare.isMaterialNormalPicture());
        // Without the GDT fields there is no GDT model.
        assertNull(bare.getGDTModel());
        assertNull(NativeAdInfo.deserialize(""));
    }

    @Test
    public void intentsAssetsEventsAndCodesRoundTrip() throws Exception {
        // adType 5 is AD_BANNER, and the empty entry is dropped when written back.
        AdIntent intent = AdIntent.deserialize(new JSONObject("{\"adType\":5,\"adInfoList\":[\"a\",\"\",\"b\"]}"));
        assertEquals(AdType.AD_BANNER.value(), intent.mAdType);
        assertEquals("{\"adType\":5,\"adInfoList\":[\"a\",\"b\"]}", intent.toJson().toString());
        // A null object gives type 0 and a null list, yet toJson still writes an empty array.
        AdIntent empty = AdIntent.deserialize(null);
        assertEquals(0, empty.mAdType);
        assertNull(empty.mAdList);
        assertEquals("{\"adType\":0,\"adInfoList\":[]}", empty.toJson().toString());

        String assetJson = "{\"url\":\"https://v.mp4\",\"digest\":\"d1\",\"materialType\":3}";
        CacheAssets asset = CacheAssets.deserialize(assetJson);
        assertEquals("https://v.mp4", asset.getUrl());
        assertTrue(asset.isVideo() && !asset.isPic() && !asset.isGif() && !asset.isMusic());
        assertEquals(new JSONObject(assetJson).toString(), asset.toString());
        // Without a materialType the asset is of no kind.
        CacheAssets untyped = CacheAssets.deserialize("{\"url\":\"u\"}");
        assertFalse(untyped.isPic() || untyped.isGif() || untyped.isVideo() || untyped.isMusic());
        assertNull(CacheAssets.deserialize("not json"));

        // Every constant must come back from valueOf(value()), so a duplicated value would fail
        // here.
        for (AdType type : AdType.values()) {
            assertEquals(type, AdType.valueOf(type.value()));
        }
        for (AdError error : AdError.values()) {
            assertEquals(error, AdError.valueOf(error.value()));
        }
        // An unknown number falls back to ERROR_UNKNOWN.
        assertEquals(AdError.ERROR_UNKNOWN, AdError.valueOf(99));
        for (ActivityViewType view : ActivityViewType.values()) {
            assertEquals(view, ActivityViewType.valueOf(view.value()));
        }
        // ActivityViewType falls back to UNKNOWN in the same way.
        assertEquals(ActivityViewType.UNKNOWN, ActivityViewType.valueOf(7));

        assertEquals("CLICK", new MimoAdEvent(MimoAdEvent.TYPE_CLICK, null).name());
        assertEquals("APP_START_DOWNLOAD", MimoAdEvent.getEventName(MimoAdEvent.TYPE_APP_DOWNLOAD_START));
        // Any type without a name, such as 5, reads as UNKNOWN.
        assertEquals("UNKNOWN", MimoAdEvent.getEventName(5));
    }
}
