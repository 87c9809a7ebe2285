/*
 * Holds one native ad parsed from a JSON object. It covers monitor URL lists, text and URL fields,
 * package and size data, layout codes, and two nested groups read from "parameters" and
 * "adControl". The constructor fills every field in one pass; after that the class exposes getters
 * and predicates that compare targetType, adStyle, materialType or dspShowName with the constants
 * declared here. deserialize is the entry point from JSON text, toString returns that same text,
 * and getGDTModel lazily builds a GDTReportModel from this object when isGDT holds.
 */
package com.xiaomi.ad.common.pojo;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.xiaomi.ad.common.pojo.gdt.GDTReportModel;
import com.xiaomi.ad.entity.contract.AdInfoEntityBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAdInfo extends AdInfoEntityBase {

    private static final String TAG = "NativeAdInfo";

    /**
     * Returned by getExpireTime when the parsed expireTime is zero, negative or absent.
     */
    public static final int DEFAULT_EXPIRE_TIME = 600000;

    /**
     * Values of targetType; isDownloadAd counts both 2 and 6 as download ads.
     */
    public static final int TARGET_TYPE_LANDING_PAGE_LINK = 1;
    public static final int TARGET_TYPE_NORMAL_DOWNLOAD = 2;
    public static final int TARGET_TYPE_GDT_DOWNLOAD = 6;

    /**
     * Values of adStyle. Only the interstitial and splash values have predicates here; the native
     * and banner values are compared through getStyle.
     */
    public static final int STYLE_BANNER = 50;
    public static final int STYLE_VERTICAL_INTERSTITIAL = 20;
    public static final int STYLE_HORIZONTAL_INTERSTITIAL = 21;
    public static final int STYLE_NATIVE_LARGE = 4; //大图native广告
    public static final int STYLE_NATIVE_SMALL = 6; //小图native广告
    public static final int STYLE_NATIVE_GROUP = 7; //组图native广告
    public static final int STYLE_VERTICAL_SPLASH = 40;
    public static final int STYLE_HORIZONTAL_SPLASH = 42;

    /**
     * Values of materialType, tested by the isMaterial* predicates.
     */
    public static final int MATERIAL_PICTURE = 1;
    public static final int MATERIAL_GIF_PICTURE = 2;
    public static final int MATERIAL_VIDEO = 3;

    public static final String INTERSTITIAL_TAG_ID_V1 = "1.11.f.1";
    public static final String INTERSTITIAL_TAG_ID_V2 = "1.11.f.2";
    public static final String INTERSTITIAL_TAG_ID_V3 = "1.11.f.3";

    private static final String DSP_GDT = "guangdiantong";
    private static final String DSP_BAIDU = "baidu";
    private static final String KEY_START_DOWNLOAD_MONITOR_URLS = "startDownloadMonitorUrls";
    private static final String KEY_FINISH_DOWNLOAD_MONITOR_URLS = "finishDownloadMonitorUrls";
    private static final String KEY_START_INSTALL_MONITOR_URLS = "startInstallMonitorUrls";
    private static final String KEY_FINISH_INSTALL_MONITOR_URLS = "finishInstallMonitorUrls";
    private static final String KEY_VIEW_MONITOR_URLS = "viewMonitorUrls";
    private static final String KEY_CLICK_MONITOR_URLS = "clickMonitorUrls";
    private static final String KEY_SKIP_MONITOR_URLS = "skipMonitorUrls";
    private static final String KEY_ASSETS = "assets";
    private static final String KEY_DEEPLINK_URL = "deeplink";
    private static final String KEY_LANDINGPAGE_URL = "landingPageUrl";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SUMMARY = "summary";
    private static final String KEY_DOWNLOAD_URL = "actionUrl";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_VIDEO_URL = "videoUrl";
    private static final String KEY_TEMPLATE = "template";
    private static final String KEY_DSP_SHOW_NAME = "dspShowName";

    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_APK_SIZE = "apkSize";
    private static final String KEY_EXPIRE_TIME = "expireTime";
    private static final String KEY_ALL_DOWNLOAD_NUM = "allDownloadNum";

    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_SEQUENCE = "sequence";
    private static final String KEY_TARGET_TYPE = "targetType";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_MATERIAL_TYPE = "materialType";
    private static final String KEY_TAG_ID = "tagId";
    private static final String KEY_AD_STYLE = "adStyle";
    private static final String KEY_PARAMETERS = "parameters";
    private static final String KEY_AD_CONTROL = "adControl";

    private static final String KEY_ID = "id";

    /**
     * Keys read from the nested adControl object.
     */
    private static final String KEY_IS_SILENT_INSTALL = "SI";
    private static final String KEY_IS_AUTO_ACTIVE = "isAA";
    private static final String KEY_VALIDATION_INFO = "validationInfo";
    private static final String KEY_TEMPLATE_URL = "templateUrl";

    /**
     * Keys read from the nested parameters object.
     */
    private static final String KEY_DEEPLINK_PACKAGE_NAME = "pn";
    private static final String KEY_H5_CONTENT = "h5adm";
    /**
     * Same key text as KEY_DURATION, but it is read from the parameters object, so minShowTime and
     * duration can differ.
     */
    private static final String KEY_MIN_SHOW_TIME = "duration";
    private static final String KEY_DSP_NAME = "dspname";

    /**
     * Each list is null, not empty, when its JSON array is absent or empty, because convertToList
     * returns null in both cases.
     */
    private List<String> startDownloadMonitorUrls;
    private List<String> finishDownloadMonitorUrls;
    private List<String> startInstallMonitorUrls;
    private List<String> finishInstallMonitorUrls;
    private List<String> viewMonitorUrls;
    private List<String> clickMonitorUrls;
    private List<String> skipMonitorUrls;
    private List<String> assets;
    private String deeplinkUrl;
    private String landingPageUrl;
    private String title;
    private String summary;
    private String downloadUrl;
    private String source;
    private String videoUrl;
    private String template;
    private String dspShowName;

    private String packageName;
    private long apkSize;
    private long expireTime;
    private long allDownloadNum;
    private int width;
    private int height;
    private int sequence;
    private int targetType;
    private int duration;
    private int materialType;
    private String tagId;

    private int adStyle;

    /**
     * Set to a new object whenever the source is non-null, even without a parameters key, so the
     * getters that read it work after any non-null construction.
     */
    private Parameter parameters;
    private AdControl adControl;
    private long id;

    /**
     * Text of the whole source object, captured in the constructor for toString.
     */
    private String mSource;

    private static class Parameter {
        String deeplinkPackageName;
        String h5Content;
        int minShowTime; //最短展示时间
        String dspName;
    }

    private static class AdControl {
        int isSilentInstall;
        int isAutoActive;
        String validationInfo;
        String templateUrl;
    }

    private List<String> parseMonitors(JSONArray monitors) {
        List<String> result = new ArrayList<>();
        if (null != monitors) {
            String url;
            int length = monitors.length();
            for (int i = 0; i < length; i++) {
                url = monitors.optString(i);
                if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                    result.add(url);
                }
            }
        }
        return result;
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    public boolean isGDT() {
        // The comparison is exact and case-sensitive. Calling equals on the constant makes a null
        // name simply false.
        return DSP_GDT.equals(dspShowName);
    }

    public boolean isBaidu() {
        return DSP_BAIDU.equals(dspShowName);
    }

    public String getTemplate() { return template; }

    public String getPackageName() { return packageName; }

    /**
     * Overwrites the parsed packageName.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getApkSize() { return apkSize; }

    public long getAllDownloadNumber() { return allDownloadNum; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getSequence() { return sequence; }

    public List<String> getAssets() { return assets; }

    public String getLandingPageUrl() { return landingPageUrl; }

    public List<String> getViewMonitorUrls() { return viewMonitorUrls; }

    public List<String> getClickMonitorUrls() { return clickMonitorUrls; }

    public String getTitle() { return title; }

    public String getSummary() { return summary; }

    public int getTargetType() { return targetType; }

    public int getMaterialType() { return materialType; }

    /**
     * Width over height as a double, with 0 returned for zero height instead of dividing. For
     * example, 640 by 320 gives 2.0.
     */
    public double getH5WLRatio() {
        if (this.height == 0) {
            return 0;
        }
        return (double)this.width / this.height;
    }

    public boolean isJumpLandingPageUrl() {
        return this.targetType == TARGET_TYPE_LANDING_PAGE_LINK;
    }

    public boolean isGDTDownload() {
        return this.targetType == TARGET_TYPE_GDT_DOWNLOAD;
    }

    public boolean isDownloadAd() {
        return this.targetType == TARGET_TYPE_NORMAL_DOWNLOAD || this.targetType == TARGET_TYPE_GDT_DOWNLOAD;
    }

    public boolean isVerticalInterstitialAd() {
        return this.adStyle == STYLE_VERTICAL_INTERSTITIAL;
    }

    public boolean isHorizontalInterstitialAd() {
        return this.adStyle == STYLE_HORIZONTAL_INTERSTITIAL;
    }

    public boolean isVerticalSplash() {
        return this.adStyle == STYLE_VERTICAL_SPLASH;

    }

    public boolean isHorizontalSplash() {
        return this.adStyle == STYLE_HORIZONTAL_SPLASH;
    }

    public boolean isMaterialGifPicture() {
        return this.materialType == MATERIAL_GIF_PICTURE;
    }

    public boolean isMaterialNormalPicture() { return this.materialType == MATERIAL_PICTURE; }

    public boolean isMaterialVideo() {
        return this.materialType == MATERIAL_VIDEO;
    }

    /**
     * The parameter getters read from parameters, which the constructor sets whenever its source
     * is non-null.
     */
    public String getDeeplinkPackageName() {
        return parameters.deeplinkPackageName;
    }

    public String getH5Content() {
        return parameters.h5Content;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public String getSource() { return this.source; }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public int getStyle() {
        return this.adStyle;
    }

    public String getTagId() {
        return tagId;
    }

    /**
     * Overrides the parsed adStyle, which changes the result of every style predicate.
     */
    public void setStyle(int adStyle) {
        this.adStyle = adStyle;
    }

    public int getDuration() {
        return this.duration;
    }

    /**
     * Comes from the "duration" key inside parameters, not the top-level value that getDuration
     * returns.
     */
    public int getMinShowTime() {
        return parameters.minShowTime;
    }

    public List<String> getStartDownloadMonitorUrls() {
        return startDownloadMonitorUrls;
    }

    public List<String> getFinishDownloadMonitorUrls() {
        return finishDownloadMonitorUrls;
    }

    public List<String> getStartInstallMonitorUrls() {
        return startInstallMonitorUrls;
    }

    /**
     * Zero, negative or missing values all fall back to DEFAULT_EXPIRE_TIME, so the result is
     * always positive.
     */
    public long getExpireTime() {
        if (this.expireTime <= 0) {
            return DEFAULT_EXPIRE_TIME;
        }
        return this.expireTime;
    }

    /**
     * Cached after the first non-null build. While isGDT is false it stays null and parseData is
     * never called.
     */
    private GDTReportModel mGDTModel;
    public GDTReportModel getGDTModel() {
        if (mGDTModel == null && isGDT()) {
            mGDTModel = GDTReportModel.parseData(this);
        }
        return mGDTModel;
    }

    public String getDspShowName() {
        return dspShowName;
    }

    /**
     * Package-private, so code outside this package gets instances through deserialize. The
     * superclass receives the same object before any field here is read.
     */
    NativeAdInfo(JSONObject source) {
        super(source);
        if (null != source) {
            // The text is captured now, so later changes to the JSONObject do not change what
            // toString returns.
            mSource = source.toString();

            startDownloadMonitorUrls = convertToList(source.optJSONArray(KEY_START_DOWNLOAD_MONITOR_URLS));
            finishDownloadMonitorUrls = convertToList(source.optJSONArray(KEY_FINISH_DOWNLOAD_MONITOR_URLS));
            startInstallMonitorUrls = convertToList(source.optJSONArray(KEY_START_INSTALL_MONITOR_URLS));
            finishInstallMonitorUrls = convertToList(source.optJSONArray(KEY_FINISH_INSTALL_MONITOR_URLS));
            viewMonitorUrls = convertToList(source.optJSONArray(KEY_VIEW_MONITOR_URLS));
            clickMonitorUrls = convertToList(source.optJSONArray(KEY_CLICK_MONITOR_URLS));
            skipMonitorUrls = convertToList(source.optJSONArray(KEY_SKIP_MONITOR_URLS));
            assets = convertToList(source.optJSONArray(KEY_ASSETS));
            // optString gives an empty string rather than null for absent keys, so these fields
            // hold text after parsing.
            deeplinkUrl = source.optString(KEY_DEEPLINK_URL);
            landingPageUrl = source.optString(KEY_LANDINGPAGE_URL);
            title = source.optString(KEY_TITLE);
            summary = source.optString(KEY_SUMMARY);
            this.downloadUrl = source.optString(KEY_DOWNLOAD_URL);
            this.source = source.optString(KEY_SOURCE);
            this.videoUrl = source.optString(KEY_VIDEO_URL);
            this.template = source.optString(KEY_TEMPLATE);
            dspShowName = source.optString(KEY_DSP_SHOW_NAME);

            this.packageName = source.optString(KEY_PACKAGE_NAME);
            // Numeric fields default to 0 when their key is absent or its value cannot be read as
            // a number.
            this.apkSize = source.optLong(KEY_APK_SIZE);
            this.expireTime = source.optLong(KEY_EXPIRE_TIME);
            this.allDownloadNum = source.optLong(KEY_ALL_DOWNLOAD_NUM);
            this.width = source.optInt(KEY_WIDTH);
            this.height = source.optInt(KEY_HEIGHT);
            this.sequence = source.optInt(KEY_SEQUENCE);
            this.targetType = source.optInt(KEY_TARGET_TYPE);
            this.duration = source.optInt(KEY_DURATION);
            this.materialType = source.optInt(KEY_MATERIAL_TYPE);
            this.tagId = source.optString(KEY_TAG_ID);
            this.adStyle = source.optInt(KEY_AD_STYLE);

            // A missing parameters object is replaced by an empty one. The reads below then just
            // take their defaults, and parameters is never left null.
            this.parameters = new Parameter();
            JSONObject parameter = source.optJSONObject(KEY_PARAMETERS);
            if (parameter == null) {
                parameter = new JSONObject();
            }
            this.parameters.deeplinkPackageName = parameter.optString(KEY_DEEPLINK_PACKAGE_NAME);
            this.parameters.dspName = parameter.optString(KEY_DSP_NAME);
            this.parameters.h5Content = parameter.optString(KEY_H5_CONTENT);
            this.parameters.minShowTime = parameter.optInt(KEY_MIN_SHOW_TIME);

            // The same empty-object fallback keeps adControl non-null when the key is missing.
            this.adControl = new AdControl();
            JSONObject control = source.optJSONObject(KEY_AD_CONTROL);
            if (control == null) {
                control = new JSONObject();
            }
            this.adControl.isAutoActive = control.optInt(KEY_IS_AUTO_ACTIVE);
            this.adControl.isSilentInstall = control.optInt(KEY_IS_SILENT_INSTALL);
            this.adControl.templateUrl = control.optString(KEY_TEMPLATE_URL);
            this.adControl.validationInfo = control.optString(KEY_VALIDATION_INFO);

            this.id = source.optLong(KEY_ID);

        }
    }

    /**
     * Returns a raw List. Each element is turned into text with String.valueOf, so [1, "x"]
     * becomes ["1", "x"]. Returns null for a null or empty array, and also when reading fails,
     * after logging the error.
     */
    private List convertToList(JSONArray array) {
        try {
            if (null != array && array.length() > 0) {
                List<String> urls = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    urls.add(String.valueOf(array.get(i)));
                }
                return urls;
            }
        }catch (Exception e) {
            Logger.error(TAG, "convertToList exception:", e);
        }
        return null;
    }

    /**
     * Returns null for empty input, and for text that is not a JSON object after logging the parse
     * error.
     */
    public static NativeAdInfo deserialize(String jsonStr) {
        try {
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            return new NativeAdInfo(new JSONObject(jsonStr));
        }catch (Exception e) {
            Logger.error(TAG, "deserialize exception:", e);
        }
        return null;
    }

    /**
     * mSource is already the JSON text. The result is null only after construction from null,
     * which deserialize never passes.
     */
    public String toString() {
        if (null != mSource) {
            return mSource.toString();
        }
        return null;
    }
}
