/*
 * Declares the operations an ad worker exposes: loading by ad id, showing, reusing views, checking
 * readiness, recycling, and a combined load-and-show, each of which may throw.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.view.View;

public interface IAdWorker {
    void load(String upId, int adCount) throws Exception;

    void load(String upId) throws Exception;

    void show(int pageIndex) throws Exception;

    void show() throws Exception;

    View updateAdView(View reuseView, int pageIndex) throws Exception;

    boolean isReady() throws Exception;

    void recycle() throws Exception;

    void loadAndShow(String upId) throws Exception;
}
