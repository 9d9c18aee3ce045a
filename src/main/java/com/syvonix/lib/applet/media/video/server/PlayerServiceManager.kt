/*
 * Owns the binding to PlayerService and a registry of PlayerContexts keyed by app id, page id and
 * player id. Work that needs the service goes through withPlayer, which runs it at once while the
 * binder is alive and otherwise queues it for onServiceConnected to drain. createPlayerContext
 * reserves a Wrapper slot before any waiting, so obtainPlayerContext and destroyPlayerContext can
 * see it. The slot's player is filled either by moving over a reusable context or by a player the
 * service creates. Binder death clears the player, so the next call binds again.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.extensions.common.currentAppId
import com.syvonix.lib.applet.extensions.common.forEachItem
import com.syvonix.lib.applet.media.video.IPlayerManager
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.modules.log.FLog
import java.util.HashMap
import java.util.LinkedList

object PlayerServiceManager {

    /**
     * Null until the first connection and again after the binder dies.
     */
    private var player: IPlayerManager? = null
    /**
     * Holds service work from withPlayer and waits from obtainPlayerContext; all of it runs and is
     * cleared on the next service connection. A non-empty queue also means a bind is already under
     * way.
     */
    private val pendingActions = LinkedList<Runnable>()
    private val playerContexts = HashMap<Key, Wrapper>()

    /**
     * Checks liveness, so a dead binder counts as disconnected even before deathRecipient runs.
     */
    val isPlayerConnected: Boolean
        get() = player?.asBinder()?.isBinderAlive == true

    private val hasPendingActions: Boolean
        get() = pendingActions.isNotEmpty()

    fun getPlayerContext(appId: String, pageId: Int, playerId: String): PlayerContext? {
        return playerContexts[Key(appId, pageId, playerId)]?.player
    }

    private fun withPlayer(context: Context, function: (IPlayerManager) -> Unit) {
        if (isPlayerConnected) {
            function(player!!)
        } else {
            if (hasPendingActions) {
                // Binding is already in progress, run once the service is connected
                pendingActions.add(Runnable { player?.let(function) })
            } else {
                val serviceIntent = Intent(context.applicationContext, PlayerService::class.java)
                // Binds with BIND_AUTO_CREATE and also starts the service; the queued work runs
                // when onServiceConnected fires.
                context.applicationContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
                context.applicationContext.startService(serviceIntent)
                pendingActions.add(Runnable { player?.let(function) })
            }
        }
    }

    private fun withCreatedPlayer(context: Context, pageId: Int, playerId: String, function: (VideoPlayer) -> Unit) {
        withPlayer(context, PlayerInitializer(function, context, pageId, playerId)::initPlayer)
    }

    /**
     * Has three cases: an existing slot hands over its player, a matching reusable context is
     * moved into a new slot, or a new player is requested from the service.
     */
    fun createPlayerContext(context: Context, pageId: Int, playerId: String, initUrl: String?, reuseContext: PlayerContext?, onGet: (PlayerContext) -> Unit) {
        val contextKey = Key(context.currentAppId(), pageId, playerId)
        val storedWrapper = playerContexts[contextKey]
        if (null == storedWrapper) {
            val wrapper = Wrapper()
            playerContexts[contextKey] = wrapper
            // A reusable context playing the same source is moved over to the new page and player
            if (null != reuseContext && reuseContext.isReusable() && initUrl == reuseContext.url) {
                playerContexts[contextKey]?.player = reuseContext
                // Drops the reused context's old slot without releasing it, so the player survives
                // the move.
                playerContexts.remove(Key(context.currentAppId(), reuseContext.pageId, reuseContext.playerId))
                // Resets the context, then gives it the new ids so later Key lookups built from
                // them match the new slot.
                reuseContext.reset()
                reuseContext.pageId = pageId
                reuseContext.playerId = playerId
                reuseContext.setReused(true)
                onGet(reuseContext)
            } else {
                withCreatedPlayer(context, pageId, playerId) { videoPlayer ->
                    val playerContext = PlayerContext(context, videoPlayer)
                    // A page destroyed while creation waited for the service gets no player.
                    if (playerContexts[contextKey] !== wrapper) {
                        playerContext.release()
                        return@withCreatedPlayer
                    }
                    playerContexts[contextKey]?.player = playerContext
                    onGet(playerContext)
                }
            }
        } else {
            // While the slot still waits for its player, onGet is skipped for this call rather
            // than queued.
            storedWrapper.player?.let(onGet)
        }
    }

    fun obtainPlayerContext(appId: String, pageId: Int, playerId: String, onGet: (PlayerContext) -> Unit) {
        val contextKey = Key(appId, pageId, playerId)
        val wrapper = playerContexts[contextKey]
        if (null == wrapper) {
            // Only logs; onGet is dropped.
            FLog.d("PlayerServiceManager", "You need call createPlayerContext before obtainPlayerContext")
        } else if (wrapper.player == null) {
            // Runs only at the next service connection, when the queue is drained.
            pendingActions.add(Runnable { getPlayerContext(appId, pageId, playerId)?.let(onGet) })
        } else {
            getPlayerContext(appId, pageId, playerId)?.let(onGet)
        }
    }

    fun destroyPlayerContext(appId: String, pageId: Int, playerId: String) {
        val key = Key(appId, pageId, playerId)
        // Removing the slot first means creation still waiting for the service finds a different
        // slot and releases its new context.
        playerContexts.remove(key)?.release()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {}

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = IPlayerManager.Stub.asInterface(service)
            try {
                // A failed link is only printed; the binder is still published and the queued work
                // still runs.
                binder.asBinder().linkToDeath(deathRecipient, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            player = binder

            pendingActions.forEachItem { it.run() }
            pendingActions.clear()
        }
    }

    /**
     * Clearing the player makes isPlayerConnected false, so the next withPlayer binds again.
     */
    private val deathRecipient: IBinder.DeathRecipient = IBinder.DeathRecipient { player = null }

    private data class Wrapper(
        var player: PlayerContext? = null
    ) {
        fun release() {
            player?.release()
            player = null
        }
    }

    private data class Key(
        private val appId: String,
        private val pageId: Int,
        private val playerId: String
    ) {
        /**
         * Mixes the fields with a multiplier of 31; for appId hash h, pageId 2 and playerId hash p
         * this gives 31*(31*h+2)+p.
         */
        override fun hashCode(): Int {
            var result = appId.hashCode()
            result = 31 * result + pageId
            result = 31 * result + playerId.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Key
            if (appId != other.appId) return false
            if (pageId != other.pageId) return false
            if (playerId != other.playerId) return false
            return true
        }
    }
}
