/*
 * Holds the string keys, tags and codes used when building tracking and diagnosis records.
 * Top-level fields cover package names, analytics parameter keys, config tags and version fields;
 * DiagnosisCodes groups keys, action names and result or reason codes for diagnosis logs. Callers
 * pass the values, not the names, so renaming a field is harmless while changing a value changes
 * what gets recorded. Several names share one value, such as PARAM_EVENT and EVENT_KEY, both "e".
 */
package com.miui.zeus.utils.track;

public final class Constants {
    private Constants() {}
    
    /**
     * TrackUtils.trackAction sends every action under this package name, whatever app calls it.
     */
    public final static String PKG_SYSTEM_AD_SOLUTION = "com.miui.systemAdSolution";
    public final static String PKG_CHAMELEON_PLUGIN = "com.miui.zeus.chameleon.plugin";
    /**
     * trackAdEvent writes three of these keys: n holds the network type, e the event name and ex
     * the code; PARAM_TYPE is not written there.
     */
    public final static String PARAM_NETWORK = "n";
    public final static String PARAM_EVENT = "e";
    public final static String PARAM_TYPE = "t";
    public final static String PARAM_EXTRA = "ex";

    /**
     * Keys named for device id, view size and touch-down and touch-up coordinates.
     */
    public final static String IMEI = "imei";
    public final static String HEIGHT = "height";
    public final static String WIDTH = "width";
    public final static String DOWN_X = "downX";
    public final static String DOWN_Y = "downY";
    public final static String AREA = "aarea";
    public final static String UP_X = "upX";
    public final static String UP_Y = "upY";

    /**
     * TrackUtils.resolveAppId uses this as the app id for every config key starting with
     * "mimosdk_".
     */
    public final static String SDK_UNION_MIMO = "sdk.union.mimo";

    /**
     * All three tags start with "mimosdk_", so sendTrack reports records under them with
     * SDK_UNION_MIMO in place of the caller's app id.
     */
    public static final String MIMO_MONITOR_TAG = "mimosdk_monitor";
    public static final String MIMO_SAMPLING_ANALYSIS_TAG = "mimosdk_samplinganalysis";
    public static final String MIMO_AD_FEEDBACK_TAG = "mimosdk_adfeedback";

    public static final String PLUGIN_NAME = "pn";
    public static final String TIMESTAMP = "ts";

    public static final String ACTION = "action";
    public static final String PACKAGE = "pkg";

    public static final String APP_ID = "appid";

    public static final String CONTEXT = "context";

    /**
     * trackMap reads this key from its parameter map to name the action; TYPE_KEY below likewise
     * shares "t" with PARAM_TYPE.
     */
    public static final String EVENT_KEY = "e";
    public static final String TYPE_KEY = "t";

    public static final String EXCEPTION = "exception";
    /**
     * MESSAGE further down has the same value, so both names write the same field.
     */
    public static final String MSG = "msg";

    public static final String FETCH_AD = "fetchAd";
    public static final String ACTIVE = "active";

    /**
     * Records carry only the short forms, for example "avc" for APP_VERSION_CODE and "mvn" for
     * MIUI_VERSION_NAME.
     */
    public static final String APP_VERSION_CODE = "avc";
    public static final String APP_VERSION_NAME = "avn";
    public static final String MIUI_VERSION_CODE = "mvc";
    public static final String MIUI_VERSION_NAME = "mvn";
    public static final String MESSAGE = "msg";
    public static final String TAG = "tag";
    public static final String ERROR_SOURCE = "es";
    public static final String MI_AD_VERSION = "madv";
    public static final String SDK_VERSION = "sdkv";

    public static final String H5_SUCCESS_URLS = "h5SucUrls";

    public static final String H5_FAIL_URLS = "h5FailUrls";

    public static final String URL = "url";

    /**
     * Plugin and SDK version keys come in LAST_ and CURRENT_ pairs, each with its own value.
     */
    public static final String LAST_PLUGIN_VERSION = "last_plv";

    public static final String CURRENT_PLUGIN_VERSION = "cur_plv";

    public static final String LAST_SDK_VERSION = "last_sv";

    public static final String CURRENT_SDK_VERSION = "cur_sv";

    public static final String SDK_NAME = "sdn";
    public static final String PLUGIN_LABEL = "pln";
    public static final String CURRENT_PLUGIN_JAV = "cur_plugin_jav";
    public static final String CURRENT_SDK_JAV = "cur_sdk_jav";
    public static final String LAST_PLUGIN_JAV = "last_plugin_jav";
    public static final String LAST_SDK_JAV = "last_sdk_jav";
    public static final String ANDROID_VERSION = "android_version";
    public static final String CHAMELEON_PLUGIN_MONITOR = "chameleon_pluginmonitor";
    public static final String CHAMELEON_SDK_MONITOR = "chameleon_sdkmonitor";
    public static final String OVERSEA_ECOM_USAGE_MONITOR = "overseaecom_usagemonitor";

    /**
     * PKG_SYSTEM_AD_SOLUTION, EVENT_KEY, NETWORK, PLUGIN_NAME, URL and MSG here repeat values from
     * the outer class, so either copy produces the same field.
     */
    public static class DiagnosisCodes {
        private DiagnosisCodes() {}
        public final static String DIAGNOSIS_LOG_NAME = "systemadsolution_sdkdiagnosislog";
        public final static String PKG_SYSTEM_AD_SOLUTION = "com.miui.systemAdSolution";

        /**
         * Parameter keys of a diagnosis record, mostly short, such as "lat" for LATENCY and "dlat"
         * for DOWNLOAD_LATENCY.
         */
        public final static String EVENT_KEY = "e";
        public final static String RESULT_KEY = "r";
        public final static String BIZ = "biz";
        public final static String TRACE_ID = "traceId";
        public final static String TAG_ID = "tagId";
        public final static String VERSION = "ver";
        public final static String PLUGIN_VERSION = "pver";
        public final static String LATENCY = "lat";
        public final static String AD_ID = "adId";
        public final static String AS_KEY = "as";
        public final static String DOWNLOAD_LATENCY = "dlat";
        public final static String TEMPLATE = "template";
        public final static String RESOURCE = "resource";
        public final static String AD_TYPE = "at";
        public final static String APP_KEY = "aKey";
        public final static String NETWORK = "n";
        public final static String PLUGIN_NAME = "pn";
        public final static String FILE_SIZE = "fs";
        public final static String URL = "url";
        public final static String MSG = "msg";
        public final static String UP_ID = "upId";
        public final static String MIMO = "mimo";

        /**
         * Action names; their values are upper case, unlike every result and reason code below.
         */
        public final static String REQUEST_ACTION = "REQUEST";
        public final static String SDK_REQUEST_ACTION = "SDK_REQUEST";
        public final static String DOWNLOAD_ACTION = "DOWNLOAD";
        public final static String LOAD_ACTION = "LOAD";
        public final static String PLUGIN_UPDATE_ACTION = "PLUGIN_UPDATE";
        public final static String PLUGIN_INIT_ACTION = "PLUGIN_INIT";
        public final static String IMPRESS_ACTION = "IMPRESS";
        public final static String END_PAGE_VIEW_ACTION = "END_PAGE_VIEW";

        /**
         * Five distinct request failure codes, each a lower-case value with underscores.
         */
        public final static String REQUEST_FAIL = "request_fail";
        public final static String HTTP_ERROR = "http_error";
        public final static String REQUEST_EXCEPTION = "request_exception";
        public final static String REQUEST_TIMEOUT = "request_timeout";
        public final static String REQUEST_ERROR = "request_error";

        /**
         * Result codes named for request success, response, cache and load outcomes and view
         * creation.
         */
        public final static String REQUEST_SUCCESS = "request_success";
        public final static String INVALID_RESPONSE = "invalid_response";
        public final static String CACHE_FAIL = "cache_fail";
        public final static String CACHE_HIT = "cache_hit";
        public final static String LOAD_SUCCESS = "load_success";
        public final static String CREATE_VIEW_FAIL = "create_view_fail";

        /**
         * Download result codes, kept as separate values for fail, success, timeout and hit.
         */
        public final static String DOWNLOAD_FAIL = "download_fail";
        public final static String DOWNLOAD_SUCCESS = "download_success";
        public final static String DOWNLOAD_TIMEOUT = "download_timeout";
        public final static String DOWNLOAD_HIT = "download_hit";

        /**
         * CREATE_VIEW_FAIL_FLAG has the same value as CREATE_VIEW_FAIL above, so a record can't
         * tell them apart.
         */
        public final static String SUCCESS = "success";
        public final static String EXISTED = "existed";
        public final static String FAIL_EXISTENT = "fail_existent";
        public final static String FAIL_NONEXISTENT = "fail_nonexistent";
        public final static String CREATE_VIEW_FAIL_FLAG = "create_view_fail";

        /**
         * Codes named for impression checks; IMPRESS_TRUE is the only one without a condition in
         * its name.
         */
        public final static String IMPRESS_WINDOW_FOCUS = "impress_window_focus";
        public final static String IMPRESS_1P = "impress_1p";
        public final static String IMPRESS_HALF_AREA = "impress_half_area";
        public final static String IMPRESS_CLICK_IGNORE = "impress_click_ignore";
        public final static String IMPRESS_TRUE = "impress_true";

        /**
         * Reason strings mix styles: some are camel case, some use underscores, and
         * SOCKET_TIMEOUT_EXCEPTION matches the simple class name of
         * java.net.SocketTimeoutException.
         */
        public final static String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
        public final static String TIMEOUT = "Timeout";
        public final static String AD_INFO_EMPTY = "adInfoEmpty";
        public final static String TEMPLATE_URL_EMPTY = "templateUrlEmpty";
        public final static String TEMPLATE_ACHIEVE_FAIL = "templateAchieveFail";
        public final static String RESOURCE_ACHIEVE_FAIL = "resourceAchieveFail";
        public final static String AD_VIEW_NULL = "adViewNull";
        public static final String URL_EMPTY = "url_empty";
        public static final String READ_LOCAL_FAIL = "read_local_fail";
        public static final String AD_INFO_NULL = "adInfo_null";
        public static final String RESOURCE_KEY_NULL = "recourse_key_null";

        /**
         * Reason codes named for plugin moving, signature checks, downloads, launching, crashes
         * and network failures; the values mix letter case, as in MD5_mismatched and
         * HttpConnectionEstablishFailed.
         */
        public static final String MOVE_PLUGIN_FAILED = "movePluginFailed";
        public static final String VERIFY_SIGNATURE_FAILED = "verifySignatureFailed";
        public static final String LOW_VERSION_PLUGIN_DOWNLOAD = "lowVersionPluginDownload";
        public static final String NO_LAUNCH_IN_PLUGIN = "noLaunchInPlugin";
        public static final String MD5_MISMATCHED = "MD5_mismatched";
        public static final String HTTP_CONNECTION_ESTABLISH_FAILED = "HttpConnectionEstablishFailed";
        public static final String NO_PLUGIN_NAME = "noPluginName";
        public static final String CRASH_MORE_THAN_MAX_TIME = "crashMoreThenMaxTime";
        public static final String NO_NETWORK = "noNetwork";
        public static final String NO_REMOTE_PLUGIN = "noRemotePlugin";
        public static final String HTTP_UNAUTHORIZED = "httpUnauthorized";
        public static final String PLUGIN_ALREADY_EXIST = "pluginAlreadyExist";
        public static final String RESPONSE_ERROR = "responseError";
        public static final String DOWNLOAD_FAILED = "downloadFailed";
        public static final String CHAMELEON_ENGINE_CREATE_VIEW_FAILED = "chameleonEngineCreateViewFailed";
    }
}
