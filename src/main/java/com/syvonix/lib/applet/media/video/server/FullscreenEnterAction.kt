/*
 * Runs once a player context is available after a fullscreen request. It rotates the activity to
 * the requested orientation and moves the player into the player window's fullscreen container. It
 * then schedules a page relayout, tells every fullscreen callback, and resumes the player window.
 * FullscreenManager.requestFullscreen builds an instance and passes its applyFullscreen to
 * PlayerServiceManager.obtainPlayerContext as the callback.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.extensions.common.forEachItem
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.media.video.suggestedOrientation

internal class FullscreenEnterAction(
    private val activity: Activity,
    private val orientation: Int,
    private val pageId: Int,
    private val playerId: String
) {
    fun applyFullscreen(playerContext: PlayerContext) {
        // Creates the shared PlayerWindow under the content view if the activity has none yet.
        val window = FullscreenManager.getPlayerWindow(activity)
        // -1 lets the player pick the orientation, otherwise the rotation angle in degrees
        val newOrientation = when (orientation) {
            -1 -> playerContext.suggestedOrientation()
            -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            // Every other angle, such as 0 or 180, falls through to portrait.
            90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Callbacks below read requestedOrientation back, so they receive the value applied here.
        activity.requestedOrientation = newOrientation
        // The relayout is posted, so it runs after the player view has moved and the orientation
        // request has been made.
        playerContext.attachTo(window.fullscreenContainer)
        (activity as FinAppHomeActivity).getFinAppletContainer().getPageContainer()?.let { pageContainer ->
            pageContainer.post { pageContainer.requestLayout() }
        }

        FullscreenManager.callbacks.forEachItem {
            it.onFullscreenChanged(pageId, playerId, true, activity.requestedOrientation)
        }
        // Uses the player's own context, which must be an Activity; this only resumes when
        // FullscreenManager has a window player set.
        FullscreenManager.resumePlayerWindow(playerContext.context as Activity)
    }


}
