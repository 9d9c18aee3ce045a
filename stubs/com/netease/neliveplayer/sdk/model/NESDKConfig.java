// Stand-in for the NetEase live player's com.netease.neliveplayer.sdk.model.NESDKConfig (the SDK is
// not served): the SDK's start-up settings, of which the app sets none.
package com.netease.neliveplayer.sdk.model;

public class NESDKConfig {
}
