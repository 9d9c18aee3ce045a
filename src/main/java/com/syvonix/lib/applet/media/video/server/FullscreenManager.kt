/*
 * Keeps process-wide video state in two parts. One is a pending fullscreen request that rotates
 * the activity and moves a player into the window's fullscreen container. The other is a window
 * player shown in a PlayerWindow laid over the activity's content view. requestFullscreen records
 * the request and leaves the move to FullscreenEnterAction, which runs when PlayerServiceManager
 * yields the context. restoreFromFullscreen puts the player back into its page core's container.
 * enterFullscreen, leaveFullscreen and detachFullscreenPlayer drive the window player and send
 * enter or leave events to the activity, while registered callbacks hear each fullscreen change.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.extensions.common.currentAppId
import com.syvonix.lib.applet.extensions.common.forEachItem
import com.syvonix.lib.applet.extensions.common.locationInAncestor
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.PlayerWindow
import com.syvonix.lib.applet.media.video.VideoPageCore
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.media.video.isInState
import java.util.LinkedList
import org.json.JSONObject

object FullscreenManager {

    /**
     * Keyed by pageCoreId. The page core of a pending request must still be registered here when
     * restoreFromFullscreen runs, since it supplies the container the player returns to.
     */
    private val pageCores = SparseArray<VideoPageCore>()
    internal val callbacks = LinkedList<FullscreenCallback>()

    /**
     * Set by requestFullscreen and cleared only by restoreFromFullscreen; a later request for any
     * player overwrites it.
     */
    private var pendingFullscreen: PendingFullscreenInfo? = null
    val hasPendingFullscreen: Boolean
        get() {
            return pendingFullscreen != null
        }

    /**
     * Set by enterFullscreen or setFullscreenPlayer, and cleared by leaveFullscreen and
     * detachFullscreenPlayer.
     */
    @Volatile
    private var fullscreenPlayer: PlayerContext? = null

    private var savedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    /**
     * Every window access goes through here, so the first call attaches a new PlayerWindow to the
     * activity.
     */
    private fun Activity.getWindowOf(): PlayerWindow {
        return getOrCreatePlayerWindow(this)
    }

    /**
     * Duplicates are ignored, so each callback hears a given change once.
     */
    fun addCallback(callback: FullscreenCallback) {
        if (callbacks.contains(callback)) return
        callbacks.add(callback)
    }

    fun removeCallback(callback: FullscreenCallback) {
        if (!callbacks.contains(callback)) return
        callbacks.remove(callback)
    }

    /**
     * Does nothing without a pending request. The request is cleared first, then the saved
     * orientation is restored, the player moves back to its page container, callbacks are told,
     * and the window player is resumed.
     */
    fun restoreFromFullscreen(activity: Activity) {
        val pending = pendingFullscreen ?: return
        pendingFullscreen = null
        pending.pendingFullscreen = false
        activity.requestedOrientation = savedOrientation
        // The player that went fullscreen is the pending request's, whatever the player window shows.
        PlayerServiceManager.getPlayerContext(activity.currentAppId(), pending.pageId, pending.playerId)?.let { context ->
            context.attachTo(pageCores.get(pending.pageId).getPlayerContainer(pending.playerId))
            context.setFullscreen(false)
        }
        (activity as FinAppHomeActivity).getFinAppletContainer().getPageContainer()?.let { pageContainer ->
            pageContainer.post { pageContainer.requestLayout() }
        }
        // Exits always report ORIENTATION_UNDEFINED instead of an orientation.
        callbacks.forEachItem {
            it.onFullscreenChanged(pending.pageId, pending.playerId, false, Configuration.ORIENTATION_UNDEFINED)
        }
        resumePlayerWindow(activity)
    }

    /**
     * Called after entering and after leaving fullscreen, so a window player keeps running across
     * the switch.
     */
    fun resumePlayerWindow(activity: Activity) {
        if (fullscreenPlayer != null) {
            activity.getWindowOf().resume()
        }
    }

    fun detachFullscreenPlayer(activity: Activity) {
        // The return inside let leaves the whole method, so a player that is not shown in the
        // window keeps its fullscreenPlayer reference.
        fullscreenPlayer?.let { playerContext ->
            if (!playerContext.isShownInWindow()) return
            activity.getWindowOf().hide()
            notifyPictureInPictureStatus(playerContext, false)
            // A non-reusable context is released when its view is destroyed, not at once.
            if (!playerContext.isReusable()) {
                playerContext.playerView?.setOnDestroyListener { playerContext.release() }
            }
            playerContext.setKeepPlaying(false)
        }
        fullscreenPlayer = null
    }

    fun requestFullscreen(activity: Activity, pageId: Int, playerId: String, orientation: Int) {
        // Only remember the orientation from before the first request for this player
        if (!isPendingFor(pageId, playerId)) {
            // The current orientation is taken on every request, unlike savedOrientation, which
            // the check above guards.
            savedOrientation = activity.requestedOrientation
        }
        val oldOrientation = activity.requestedOrientation
        val decorView = activity.window.decorView
        val visibility = decorView.systemUiVisibility
        var cutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        // Before API 28 the cutout mode stays DEFAULT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cutoutMode = activity.window.attributes.layoutInDisplayCutoutMode
        }
        pendingFullscreen = PendingFullscreenInfo(pageId, playerId, true, oldOrientation, visibility, cutoutMode)
        // The enter action runs at once if the context exists, is queued if its slot is still
        // waiting for a player, and never runs if createPlayerContext was not called for this key.
        PlayerServiceManager.obtainPlayerContext(activity.currentAppId(), pageId, playerId, FullscreenEnterAction(activity, orientation, pageId, playerId)::applyFullscreen)
    }


    /**
     * Sends event "pictureInPictureStatus_<eventId>_enter" or "_leave" with payload
     * {"type":"enter"} or {"type":"leave"}; the player's context must be a FinAppHomeActivity.
     */
    fun notifyPictureInPictureStatus(playerContext: PlayerContext, fullscreen: Boolean) {
        val info = JSONObject()
        val playStatus = if (fullscreen) "enter" else "leave"
        info.put("type", playStatus)
        (playerContext.context as FinAppHomeActivity).subscribeHandler("pictureInPictureStatus_${playerContext.getEventId()}_$playStatus", info.toString(), 0, null)
    }

    /**
     * Both the page id and the player id must match the pending request.
     */
    fun isPendingFor(pageId: Int, playerId: String): Boolean {
        return hasPendingFullscreen && pendingFullscreen?.pageId == pageId && pendingFullscreen?.playerId == playerId
    }

    /**
     * Does nothing if the window is already showing, the context is missing, or the context is not
     * in state 3.
     */
    fun enterFullscreen(activity: Activity, pageId: Int, playerId: String, keepPlayback: Boolean) {
        if (isPlayerVisible(activity)) return
        val window = activity.getWindowOf()
        val playerContext = PlayerServiceManager.getPlayerContext(activity.currentAppId(), pageId, playerId)
        if (null != playerContext && playerContext.isInState(3)) {
            playerContext.playerView?.let { player ->
                // Start the window at the player's current position on screen
                val location = player.locationInAncestor(android.R.id.content)
                // The rectangle is in content-view coordinates; for example, a 1080x608 view at
                // (0, 200) gives Rect(0, 200, 1080, 808).
                val playerRect = Rect(location.x, location.y, location.x + player.width, location.y + player.height)
                if (keepPlayback) {
                    playerContext.setKeepPlaying(true)
                    playerContext.startPlay()
                }
                notifyPictureInPictureStatus(playerContext, true)
                // The window is shown before the player is marked as shown in it and recorded, so
                // detachFullscreenPlayer's isShownInWindow check holds for it.
                window.show(playerContext, playerRect)
                playerContext.onShownInWindow()
                fullscreenPlayer = playerContext
            }
        }
    }

    /**
     * Unlike detachFullscreenPlayer, this sends no leave event and leaves the keep-playing flag as
     * it is.
     */
    fun leaveFullscreen(activity: Activity) {
        fullscreenPlayer?.let { activity.getWindowOf().dismiss() }
        fullscreenPlayer = null
    }

    /**
     * The lookup by id keeps one window per activity, sized to fill the content view.
     */
    private fun getOrCreatePlayerWindow(activity: Activity): PlayerWindow {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        var window = content.findViewById<PlayerWindow>(R.id.fin_applet_player_window)
        if (null == window) {
            window = PlayerWindow(activity)
            window.id = R.id.fin_applet_player_window
            content.addView(window, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        return window
    }

    /**
     * Calling this creates the window if it is absent.
     */
    fun isPlayerVisible(activity: Activity): Boolean {
        return activity.getWindowOf().isShowing()
    }

    /**
     * On exit, fullscreen is false and orientation is ORIENTATION_UNDEFINED; on entry, it is the
     * activity's requested orientation.
     */
    fun interface FullscreenCallback {
        fun onFullscreenChanged(pageId: Int, playerId: String, fullscreen: Boolean, orientation: Int)
    }

    private data class PendingFullscreenInfo(
        val pageId: Int,
        val playerId: String,
        var pendingFullscreen: Boolean,
        var oldOrientationIfNeedRotate: Int,
        val oldSystemUiVisibility: Int,
        val cutoutMode: Int
    )

    /**
     * A core with an id that is already registered replaces the earlier one.
     */
    fun addPageCore(pageCore: VideoPageCore) {
        pageCores.put(pageCore.pageCoreId, pageCore)
    }

    fun removePageCore(pageCore: VideoPageCore) {
        pageCores.remove(pageCore.pageCoreId)
    }

    fun getFullscreenPlayer() = fullscreenPlayer

    /**
     * Sets the window player without showing the window; resumePlayerWindow and
     * detachFullscreenPlayer act on whatever is set here.
     */
    fun setFullscreenPlayer(context: PlayerContext?) {
        fullscreenPlayer = context
    }

    fun getPlayerWindow(activity: Activity): PlayerWindow {
        return activity.getWindowOf()
    }

}
