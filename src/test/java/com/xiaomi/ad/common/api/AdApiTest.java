/*
 * Checks how AdRequest writes and reads its JSON and how AdResponse decides success, content and
 * visible ads. A bad request string is met with null. A response that is not JSON throws instead.
 * The ads and cache assets inside a response are parsed again from each element's JSON text by
 * NativeAdInfo and CacheAssets.
 */
package com.xiaomi.ad.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xiaomi.ad.common.pojo.CacheAssets;
import com.xiaomi.ad.common.pojo.NativeAdInfo;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdApiTest {

    @Test
    public void requestAndResponseCarryTheAds() throws Exception {
        AdRequest request = new AdRequest();
        request.upId = "up-1";
        // A new request writes adCount 1 without being told to, after upId.
        assertEquals("{\"upId\":\"up-1\",\"adCount\":1}", request.toString());
        String written = "{\"upId\":\"up-2\",\"adCount\":3,\"extra\":true}";
        AdRequest parsed = AdRequest.deserialize(written);
        assertEquals("up-2", parsed.upId);
        assertEquals(3, parsed.adCount);
        // The unmodelled key extra comes back in toString, and in the same order as it was
        // written.
        assertEquals(written, parsed.toString());
        // When adCount is absent it defaults to 1, as in a new request.
        assertEquals(1, AdRequest.deserialize("{\"upId\":\"up-3\"}").adCount);
        // Malformed JSON yields null here, while AdResponse.parse throws in the same case.
        assertNull(AdRequest.deserialize("{broken"));

        AdResponse response = AdResponse.parse("{\"status\":0,\"triggerId\":\"tr\",\"adSdkControl\":{\"k\":1},"
                + "\"adInfos\":[{\"id\":7,\"title\":\"T\",\"parameters\":{}}],"
                + "\"cacheAssets\":[{\"url\":\"https://i.png\",\"materialType\":1}]}");
        assertTrue(response.isSuccessful() && response.hasContent() && response.hasCacheAssets());
        assertEquals("tr", response.getTriggerId());
        NativeAdInfo ad = NativeAdInfo.deserialize(response.getAdInfos().getJSONObject(0).toString());
        assertEquals(7, ad.getId());
        assertEquals("T", ad.getTitle());
        // A cache asset with materialType 1 counts as a picture.
        assertTrue(CacheAssets.deserialize(response.getCacheAssets().getJSONObject(0).toString()).isPic());

        // Ads of a failed or status-less response are withheld; an empty list is no content.
        AdResponse failed = AdResponse.parse("{\"status\":5,\"message\":\"busy\",\"adInfos\":[{}]}");
        // hasContent is true because the list is non-empty, yet getAdInfos is null because status
        // 5 is not success.
        assertTrue(failed.hasContent());
        assertNull(failed.getAdInfos());
        assertEquals("busy", failed.getErrorMessage());
        // A response with no status is not successful, even with ads present.
        assertFalse(AdResponse.parse("{\"adInfos\":[{}]}").isSuccessful());
        AdResponse empty = AdResponse.parse("{\"status\":0,\"adInfos\":[]}");
        assertFalse(empty.hasContent() || empty.hasCacheAssets());
        assertNull(empty.getAdInfos());
        try {
            AdResponse.parse("<html>");
            fail("parsed a non-JSON response");
        } catch (JSONException expected) {
        }
    }
}
