/*
 * Builds a status text above an empty banner container, starts the SDK with the app credentials,
 * and only after init succeeds creates a banner worker bound to that container and loads its ad.
 * Init failures, ad failures and exceptions thrown while creating the worker all end up in the
 * status text. The worker is recycled in onDestroy, and two package-private getters expose the
 * status and container views.
 */
package com.miui.zeus.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

/**
 * A host app's screen: it starts the SDK and, once the SDK is ready, shows a banner ad in its
 * banner container.
 */
public class ExampleActivity extends Activity {
    static final String APP_ID = "example-app";
    static final String APP_KEY = "example-key";
    static final String APP_TOKEN = "example-token";
    static final String BANNER_UP_ID = "example-banner";

    private TextView mStatus;
    private FrameLayout mBannerContainer;
    private IAdWorker mBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mStatus = new TextView(this);
        mStatus.setText("Starting the SDK");
        mBannerContainer = new FrameLayout(this);
        root.addView(mStatus);
        root.addView(mBannerContainer);
        setContentView(root);

        // showBanner runs only from the success callback, so no ad is requested before the SDK is
        // ready, and the views it uses already exist.
        MimoSdk.init(this, APP_ID, APP_KEY, APP_TOKEN, new IMimoSdkListener() {
            @Override
            public void onSdkInitSuccess() {
                mStatus.setText("SDK ready");
                showBanner();
            }

            @Override
            public void onSdkInitFailed() {
                mStatus.setText("SDK init failed");
            }
        });
    }

    private void showBanner() {
        try {
            // Of its callbacks only onAdFailed does anything, writing the error into the status; a
            // loaded ad shows itself in the container.
            mBanner = AdWorkerFactory.getAdWorker(this, mBannerContainer, new MimoAdListener() {
                @Override
                public void onAdLoaded(int count) {
                }

                @Override
                public void onAdFailed(String errMsg) {
                    mStatus.setText("Banner failed: " + errMsg);
                }

                @Override
                public void onAdClick() {
                }

                @Override
                public void onAdDismissed() {
                }

                @Override
                public void onAdPresent() {
                }

                @Override
                public void onStimulateSuccess() {
                }
            }, AdType.AD_BANNER);
            // If this throws, mBanner is already set, so onDestroy still recycles it.
            mBanner.loadAndShow(BANNER_UP_ID);
        } catch (Exception e) {
            mStatus.setText("Banner failed: " + e);
        }
    }

    TextView getStatus() {
        return mStatus;
    }

    FrameLayout getBannerContainer() {
        return mBannerContainer;
    }

    @Override
    protected void onDestroy() {
        // Stays null when init failed or getAdWorker threw, so there is nothing to recycle.
        if (mBanner != null) {
            try {
                mBanner.recycle();
            } catch (Exception e) {
                // the activity is going away
            }
        }
        super.onDestroy();
    }
}
