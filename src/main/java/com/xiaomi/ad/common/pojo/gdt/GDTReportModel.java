/*
 * Wraps a NativeAdInfo's landing page and monitor link lists for reporting, and instances come
 * only from parseData. parseData returns null unless the ad is non-null and has a non-empty
 * landing page and non-empty view, start-download and finish-download lists. Each monitor getter
 * hands back just the first link of its list, or null when that list is empty. The click id and
 * download URL are not read from the ad and stay null until their setters are called.
 */
package com.xiaomi.ad.common.pojo.gdt;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.CollectionUtils;
import com.xiaomi.ad.common.pojo.NativeAdInfo;

import java.util.List;

/**
 * GDTReportModel
 * 优量汇上报相关的数据模型，通过{@link #parseData(NativeAdInfo)}从{@link NativeAdInfo}中提取落地页及各监测链接
 */
public class GDTReportModel {
    private static final String TAG = "GDTReportModel";

    private String mClickUrl;

    private List<String> mViewMonitorUrls;

    private List<String> mStartDownloadMonitorUrls;
    private List<String> mFinishDownloadMonitorUrls;
    private List<String> mStartInstallMonitorUrls;

    /**
     * Not set by the constructor; it holds whatever setClickId last stored, or null.
     */
    private String mClickId;

    private String mDownloadUrl;

    /**
     * Private so every instance has passed the checks in parseData; the list references are stored
     * as the ad's getters return them.
     */
    private GDTReportModel(NativeAdInfo parent) {
        mClickUrl = parent.getLandingPageUrl();
        mViewMonitorUrls = parent.getViewMonitorUrls();
        mStartDownloadMonitorUrls = parent.getStartDownloadMonitorUrls();
        mFinishDownloadMonitorUrls = parent.getFinishDownloadMonitorUrls();
        mStartInstallMonitorUrls = parent.getStartInstallMonitorUrls();
    }

    public static GDTReportModel parseData(NativeAdInfo parent) {
        // Any single failing check rejects the ad: for example, an ad with a landing page but an
        // empty view list logs and yields null, so callers must handle a null result.
        if (parent == null || TextUtils.isEmpty(parent.getLandingPageUrl())
                || CollectionUtils.isEmptyCollection(parent.getViewMonitorUrls())
                || CollectionUtils.isEmptyCollection(parent.getStartDownloadMonitorUrls())
                || CollectionUtils.isEmptyCollection(parent.getFinishDownloadMonitorUrls())
                || CollectionUtils.isEmptyCollection(parent.getStartDownloadMonitorUrls())) {
            Logger.d(TAG, "parameter is illegal");
            return null;
        }

        return new GDTReportModel(parent);
    }

    public String getClickUrl() {
        return mClickUrl;
    }

    public String getViewMonitorUrl() {
        if (CollectionUtils.isEmptyCollection(mViewMonitorUrls)) {
            Logger.d(TAG, "viewMonitorUrls is null");
            return null;
        }

        // Only the first view link is reported; later entries are ignored.
        return mViewMonitorUrls.get(0);
    }

    public String getStartDownloadMonitorUrl() {
        if (CollectionUtils.isEmptyCollection(mStartDownloadMonitorUrls)) {
            Logger.d(TAG, "startDownloadMonitorUrls is null");
            return null;
        }

        return mStartDownloadMonitorUrls.get(0);
    }

    public String getFinishDownloadMonitorUrl() {
        if (CollectionUtils.isEmptyCollection(mFinishDownloadMonitorUrls)) {
            Logger.d(TAG, "finishDownloadMonitorUrls is null");
            return null;
        }

        return mFinishDownloadMonitorUrls.get(0);
    }

    public String getStartInstallMonitorUrl() {
        // parseData does not check the start-install list, so this null branch can still be
        // reached on a parsed model.
        if (CollectionUtils.isEmptyCollection(mStartInstallMonitorUrls)) {
            Logger.d(TAG, "startInstallMonitorUrls is null");
            return null;
        }

        return mStartInstallMonitorUrls.get(0);
    }

    public String getClickId() {
        return mClickId;
    }

    public void setClickId(String clickId) {
        mClickId = clickId;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }
}
