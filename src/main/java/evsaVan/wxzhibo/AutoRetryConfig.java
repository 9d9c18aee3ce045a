/*
 * Subclass of the player SDK's auto-retry config that adds nothing of its own.
 */
package evsaVan.wxzhibo;

import com.netease.neliveplayer.sdk.model.NEAutoRetryConfig;

public class AutoRetryConfig extends NEAutoRetryConfig {
}
