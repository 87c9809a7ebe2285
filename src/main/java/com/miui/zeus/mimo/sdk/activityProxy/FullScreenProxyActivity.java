/*
 * Inherits all plugin-hosting behavior from ProxyActivity unchanged and adds no members.
 */
package com.miui.zeus.mimo.sdk.activityProxy;

public class FullScreenProxyActivity extends ProxyActivity {
}
