package com.xiaomi.ad.view;

import com.miui.zeus.pm.joiner.IJoinerInterface;

/**
 * An ad view handed across the host/plugin boundary. It declares no calls; Joiner.Proxy only
 * carries the object of the other side.
 */
public interface AdView extends IJoinerInterface {

    final class Joiner {

        private static class Proxy implements AdView {
            private Object mJoiner;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
            }
        }
    }
}
