/*
 * Pairs an event type code with the NativeAdInfo it concerns, and turns codes into readable names.
 * Codes are grouped by tens: 0 to 4 for view and interaction events, the 10s for app download, the
 * 20s for install, the 30s for launch, and the 40s for view creation and loading.
 */
package com.xiaomi.ad.common.pojo;

public class MimoAdEvent {

    private static final String TAG = "MimoAdEvent";

    public static final int TYPE_VIEW = 0;
    public static final int TYPE_CLICK = 1;
    public static final int TYPE_SKIP = 2;
    public static final int TYPE_FINISH = 3;
    public static final int TYPE_INTERRUPT = 4;

    public static final int TYPE_APP_DOWNLOAD_START = 10;
    public static final int TYPE_APP_DOWNLOAD_SUCCESS = 11;
    public static final int TYPE_APP_DOWNLOAD_FAIL = 12;
    public static final int TYPE_APP_DOWNLOAD_CANCEL = 13;

    public static final int TYPE_APP_INSTALL_START = 20;
    public static final int TYPE_APP_INSTALL_SUCCESS = 21;
    public static final int TYPE_APP_INSTALL_FAIL = 22;

    public static final int TYPE_APP_LAUNCH_SUCCESS = 30;
    public static final int TYPE_APP_LAUNCH_FAIL = 31;

    public static final int TYPE_CREATE_VIEW_FAIL = 40;
    public static final int TYPE_LOAD = 41;

    /**
     * Any int is accepted, not only the TYPE_ constants; other values name as UNKNOWN.
     */
    public int type;
    /**
     * Stored exactly as given, and it may be null.
     */
    public NativeAdInfo adInfo;

    public MimoAdEvent(int type, NativeAdInfo adInfo) {
        this.type = type;
        this.adInfo = adInfo;
    }

    /**
     * Static, so a name can be produced from a raw code without an event object. For example, 11
     * gives "APP_DOWNLOAD_SUCCESS" and 5 gives "UNKNOWN".
     */
    public static String getEventName(int type) {
        switch (type) {
            case TYPE_VIEW:
                return "VIEW";
            case TYPE_CLICK:
                return "CLICK";
            case TYPE_SKIP:
                return "SKIP";
            case TYPE_FINISH:
                return "FINISH";
            case TYPE_INTERRUPT:
                return "INTERRUPT";
            case TYPE_APP_DOWNLOAD_START:
                return "APP_START_DOWNLOAD";
            case TYPE_APP_DOWNLOAD_SUCCESS:
                return "APP_DOWNLOAD_SUCCESS";
            case TYPE_APP_DOWNLOAD_FAIL:
                return "APP_DOWNLOAD_FAIL";
            case TYPE_APP_DOWNLOAD_CANCEL:
                return "APP_DOWNLOAD_CANCEL";
            case TYPE_APP_INSTALL_START:
                return "APP_INSTALL_START";
            case TYPE_APP_INSTALL_SUCCESS:
                return "APP_INSTALL_SUCCESS";
            case TYPE_APP_INSTALL_FAIL:
                // The returned strings do not all follow the constant names: some keep a TYPE_
                // prefix, and TYPE_CREATE_VIEW_FAIL reads as "LOAD_FAIL". Code that matches on
                // these strings must use them exactly as written here.
                return "TYPE_APP_INSTALL_FAIL";
            case TYPE_APP_LAUNCH_SUCCESS:
                return "TYPE_APP_LAUNCH_SUCCESS";
            case TYPE_APP_LAUNCH_FAIL:
                return "TYPE_APP_LAUNCH_FAIL";
            case TYPE_LOAD:
                return "LOAD";
            case TYPE_CREATE_VIEW_FAIL:
                return "LOAD_FAIL";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Instance shortcut for getEventName on this event's own type.
     */
    public String name() {
        return getEventName(this.type);
    }
}
