// Stand-in for the NetEase live player's com.netease.neliveplayer.sdk.model.NEAutoRetryConfig (the
// SDK is not served): how often and after which delays the player retries a failed source.
package com.netease.neliveplayer.sdk.model;

public class NEAutoRetryConfig {
    public int count;
    public long delayDefault;
    public long[] delayArray;
    public OnRetryListener retryListener;

    public interface OnRetryListener {
        void onRetry(int retryId, int currCount);
    }
}
