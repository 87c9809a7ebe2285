/*
 * Holds string keys and values shared across ad views, templates, activities and UI data.
 */
package com.xiaomi.ad.common;

public class MimoConstants {
    /**
     * Value stored under "type" chooses which of the three activity views below is shown.
     */
    public static final String KEY_ACTIVITY_VIEW_TYPE = "type";
    public static final String WEB_VIEW_ACTIVITY = "webView";
    public static final String FULL_SCREEN_VIDEO_ACTIVITY = "fullScreenVideo";
    public static final String REWARD_VIDEO_ACTIVITY = "rewardVideo";

    /**
     * Keys naming ad, template and parameter data.
     */
    public static final String KEY_TAG_ID = "tagId";
    public static final String KEY_AD_UUID = "adUuid";
    public static final String KEY_DATA = "data";
    public static final String VIDEO_VIEW_TEMPLATE_NAME = "video";
    public static final String ENDING_VIEW_TEMPALTE_NAME = "ending";
    public static final String KEY_TEMPLATE_URL = "templateUrl";
    public static final String KEY_TEMPLATE_URLS = "templateUrls";
    public static final String KEY_SDK_AD_DETAIL = "sdkAdDetail";
    public static final String KEY_PARAMETERS = "parameters";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_FLOAT_CARD_DATA= "floatCardData";
    /**
     * Orientation values are the strings "vertical" and "horizontal", stored under
     * KEY_ORIENTATION.
     */
    public static final String KEY_ORIENTATION_PORTRAIT = "vertical";
    public static final String KEY_ORIENTATION_LANDSCAPE = "horizontal";
    public static final String KEY_ASSETS = "assets";
    /**
     * Keys read from each entry of a multi-template list: its name and its URL.
     */
    public static final String KEY_MULTI_TEMPLATE_NAME = "templateName";
    public static final String KEY_MULTI_TEMPLATE_URL = "url";
    public static final String KEY_H5_TEMPLATE = "h5Template";
    public static final String KEY_REWARD_VIDEO_AUTO_SKIP = "rewardVideoH5AutoSkip";
    public static final String KEY_CHAMELEON_EXTRA = "chameleon_extra";

    /**
     * The ui_ keys use a prefix so they stay distinct from the plain tagId key.
     */
    public static final String KEY_UI_TAGID = "ui_tagId";
    public static final String KEY_UI_RESOURCEURLS = "ui_resourceUrls";
    public static final String KEY_UI_DEFUALT_PIC = "ui_defualtPic";
    public static final String KEY_THIRD_MONITOR_URLS = "third_monitor_urls";
    /**
     * Holds the same string as KEY_TAG_ID.
     */
    public static final String DEFAULT_TAGID = "tagId";
}
