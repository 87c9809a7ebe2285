/*
 * Sends ad tracking events through one shared Analytics instance, created and given the
 * GlobalHolder debug flag when the class loads. trackAction checks the personalization rule and
 * posts the track call to a cached thread pool, while the other entry points build or take an
 * Action and call sendTrack on the caller's thread. sendTrack swaps the app id for "mimosdk_"
 * config keys before handing the action to the tracker. The WithDefaultPackage variants use the
 * host app's package name as app id, and trackEach sends one record per code.
 */
package com.miui.zeus.utils.track;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.MiuiUtils;
import com.miui.zeus.utils.ThreadUtils;
import com.miui.zeus.utils.network.NetworkUtils;
import com.miui.zeus.utils.task.NamedTask;
import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.AdAction;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.LogEvent;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class TrackUtils {
    private static final String TAG = "TrackUtils";
    private TrackUtils() {}

    /**
     * Built at class load from GlobalHolder's context, so that context is read before any method
     * here first runs.
     */
    private static Analytics ANALYTICS = Analytics.getInstance(GlobalHolder.getContext());
    static {
        ANALYTICS.setDebugOn(GlobalHolder.isDebugOn());
    }
	
    /**
     * Only this method checks isTrackAllowed and tracks off the calling thread; it always reports
     * under PKG_SYSTEM_AD_SOLUTION with an id type and never goes through resolveAppId.
     */
    public static void trackAction(final String configKey, final Action action) {
        if (!isTrackAllowed()) {
            Logger.warn(TAG, "Track is not allowed.");
            return;
        }
        if (action != null && !TextUtils.isEmpty(configKey)) {
            // The task captures configKey and action, so the action should not change after this
            // call returns.
            ThreadUtils.CACHED_POOL.execute(new NamedTask(TAG, "doTrack") {
                @Override
                protected void execute() throws Exception {
                    ANALYTICS.getTracker(configKey)
                    .track(Constants.PKG_SYSTEM_AD_SOLUTION, action, getIdType());
                }
            });
        } else {
            Logger.warn(TAG, "Empty config key or null action");
        }
    }

    public static void trackWithDefaultPackage(Action action, String configKey) {
        sendTrack(action, configKey, GlobalHolder.getContext().getPackageName());
    }

    public static void trackEachWithDefaultPackage(TrackEvent event, String[] codes, String configKey, Set<String> monitorUrls) {
        trackEach(event, codes, configKey, GlobalHolder.getContext().getPackageName(), monitorUrls);
    }

    public static void trackEach(TrackEvent event, String[] codes, String configKey, String appId, Set<String> monitorUrls) {
        // A null or empty code array, or an empty config key, sends nothing; each code otherwise
        // becomes its own record with the same event and monitor urls.
        if (CollectionUtils.isEmptyArray(codes) || TextUtils.isEmpty(configKey)) {
            return;
        }

        for (String code : codes) {
            trackAdEvent(event, code, configKey, appId, monitorUrls);
        }
    }
    
    public static void trackAdEventWithDefaultPackage(TrackEvent event, String code, String configKey, Set<String> monitorUrls) {	
        trackAdEvent(event, code, configKey, GlobalHolder.getContext().getPackageName(), monitorUrls);		
    }

    public static void trackAdEvent(TrackEvent event, String code, String configKey, String appId, Set<String> monitorUrls) {
        // ANALYTICS is assigned at class load, so this null check only matters if that call
        // returned null.
        if (event == null || TextUtils.isEmpty(code) || ANALYTICS == null
                || TextUtils.isEmpty(configKey)) {
            return;
        }
        final String eventName = event.name();
        Context context = GlobalHolder.getContext();
        // For an event named E and code C the action is named E and carries ex=C, e=E and n set to
        // the current network type.
        Action action = Actions.newAdAction(eventName)
        		.addParam(Constants.PARAM_EXTRA, code)
                .addParam(Constants.PARAM_NETWORK, NetworkUtils.getNetworkType(context))
                .addParam(Constants.PARAM_EVENT, eventName);
        // Monitor urls are attached only when newAdAction returned an AdAction, and the set is
        // copied into a new list.
        if (CollectionUtils.notEmptyCollection(monitorUrls) && (action instanceof AdAction)) {
            ((AdAction) action).addAdMonitor(new ArrayList<String>(monitorUrls));
            // The comma-joined string only feeds the debug log and keeps a trailing comma.
            StringBuffer buffer = new StringBuffer();
            for (String url : monitorUrls) {
                buffer.append(url).append(",");
            }
            Logger.debug(TAG, "The third monitor urls is " + buffer);
        }
        Logger.info(TAG, "Track " + eventName + " " + code);
        sendTrack(action, configKey, appId);
    }

    /**
     * Every map entry, including "e", becomes a parameter, and each pair plus the app id is
     * written to the platform log at info level.
     */
    public static void trackMap(String configKey, String appId, Map<String, String> paramsMap) throws Exception {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(configKey) || CollectionUtils.isEmptyMap(paramsMap)) {
            return;
        }

        // Without an "e" entry the action is created with a null name.
        Action action = Actions.newAdAction(paramsMap.get(Constants.EVENT_KEY));
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            action.addParam(entry.getKey(), entry.getValue());
            Log.i(Logger.buildTag(TAG), String.format("%s:%s", entry.getKey(), entry.getValue()));
        }
        Log.i(Logger.buildTag(TAG), "appId:" + appId);
        sendTrack(action, configKey, appId);
    }

    // Mimo SDK config keys are reported under the union app id.
    private static String resolveAppId(String configKey, String appId) {
        final String MIMO_PREFIX = "mimosdk_";
        // Example: configKey "mimosdk_monitor" gives "sdk.union.mimo"; any other or empty key
        // keeps the caller's appId.
        boolean isMimoSdkEvent = !TextUtils.isEmpty(configKey) && configKey.startsWith(MIMO_PREFIX);
        return isMimoSdkEvent ? Constants.SDK_UNION_MIMO: appId;

    }

    /**
     * Runs on the calling thread and skips isTrackAllowed, so the personalization rule applies
     * only to trackAction.
     */
    private static void sendTrack(Action action, String configKey, String appId) {
        if (action == null || TextUtils.isEmpty(configKey)) {
            return;
        }
        appId = resolveAppId(configKey, appId);
        Logger.debug(TAG, "Track, AppId: " + appId + ", ConfigKey: " + configKey + ", Action: " + action);
        ANALYTICS.getTracker(configKey).track(appId, action);
    }

    /**
     * International builds report with the GUID id type; every other build uses the default type.
     */
    private static LogEvent.IdType getIdType() {
        return !MiuiUtils.isInternationalBuild() ? LogEvent.IdType.TYPE_DEFAULT
                : LogEvent.IdType.TYPE_GUID;
    }

    // International builds only track when ad personalization is allowed.
    private static boolean isTrackAllowed() {
        // Equivalent to "not international, or personalization allowed", so non-international
        // builds are always allowed.
        return (MiuiUtils.isInternationalBuild()
                && !MiuiUtils.isAdPersonalizationAllowed(GlobalHolder.getContext()))
                ? false : true;
    }
}
