/*
 * Player callback base that posts each onRemoteEvent() to the ThreadUtils main handler, which then
 * calls the subclass's onEventDispatched().
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.IPlayerCallback
import com.syvonix.lib.applet.utils.ThreadUtils

internal abstract class PlayerCallbackBase : IPlayerCallback.PlayerCallbackStub() {
    override fun onRemoteEvent() {
        ThreadUtils.getMainHandler().post {
            onEventDispatched()
        }
    }

    abstract fun onEventDispatched()
}
