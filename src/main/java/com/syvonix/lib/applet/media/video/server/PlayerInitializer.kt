/*
 * Adapts a callback that expects a VideoPlayer into one that PlayerServiceManager can run with the
 * bound IPlayerManager. It fetches the service's player for the context's app id and the given
 * page and player ids, gives it an image loader built from the storage path, and then hands it to
 * onGet.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import com.syvonix.lib.applet.extensions.common.currentAppId
import com.syvonix.lib.applet.media.video.IPlayerManager
import com.syvonix.lib.applet.media.video.PlayerImageLoader
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.utils.StorageUtil

internal class PlayerInitializer(
        private val onGet: (VideoPlayer) -> Unit,
        private val context: Context,
        private val pageId: Int,
        private val playerId: String
) {
    fun initPlayer(playerBinder: IPlayerManager) {
        val player = playerBinder.getPlayer(context.currentAppId(), pageId, playerId)
        val imageLoaderPath = StorageUtil.getImageLoaderPath(context)
        // Set before onGet, so the consumer always receives a player with an image loader
        // attached.
        player.setImageLoader(PlayerImageLoader(imageLoaderPath))
        onGet(player)
    }
}
