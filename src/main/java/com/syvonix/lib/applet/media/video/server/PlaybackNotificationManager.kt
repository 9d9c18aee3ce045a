/*
 * Shows a foreground media notification for the video players of one appId, with a play/pause
 * button that controls one current MediaPlayerProxy. obtainPlayer() creates and keeps the players.
 * showNotification() makes a proxy current, builds the notification, calls startForeground() and
 * registers ControlReceiver. updateNotification() and clearNotification() act only for that
 * current proxy. Taps on the button broadcast `remoteAction` with a code extra, and
 * ControlReceiver turns the code into pause, resume or replay on the current proxy. When the last
 * player is removed, the manager asks the binder to drop it.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.VideoPlayer
import java.util.LinkedList

internal class PlaybackNotificationManager(private val binder: PlayerBinder, private val appId: String) {

    /**
     * Each notification, receiver and PendingIntent in this class is tied to this service.
     */
    private val service = binder.getService()
    private val channelId = "Media"
    private val channelName = "Media"
    /**
     * The action carries the appId, so this manager's receiver gets only its own notification's
     * taps, and its PendingIntents are not another appId's.
     */
    private val remoteAction = "$ACTION_REMOTE_CONTROL.$appId"
    private val pauseIntent = Intent(remoteAction).putExtra(KEY_CODE, CODE_PAUSE)
    private val playIntent = Intent(remoteAction).putExtra(KEY_CODE, CODE_PLAY)
    /**
     * Request codes 100 and 101 differ because PendingIntent matching ignores extras. With the
     * same code, FLAG_UPDATE_CURRENT would overwrite one intent's extras with the other's, and
     * both buttons would send the same code.
     */
    private val pausePendingIntent = PendingIntent.getBroadcast(service, 100, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    private val playPendingIntent = PendingIntent.getBroadcast(service, 101, playIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    private val pauseAction = Notification.Action(R.drawable.fin_ic_pause, "Pause", pausePendingIntent)
    private val playAction = Notification.Action(R.drawable.fin_ic_play, "Play", playPendingIntent)

    private val remoteReceiver: ControlReceiver = ControlReceiver()

    /**
     * One RemoteViews is reused and changed by every show and update, so the title and cover stay
     * set between updates.
     */
    private val remoteViews: RemoteViews = RemoteViews(service.packageName, R.layout.fin_applet_video_notification)

    /**
     * Null when no notification is shown; updateNotification() then does nothing.
     */
    private var builder: Notification.Builder? = null

    /**
     * The only proxy allowed to update or clear the notification, and the one ControlReceiver
     * controls.
     */
    private var player: MediaPlayerProxy? = null

    private val players: MutableList<VideoPlayer> = LinkedList()

    fun getContext(): Context {
        return service
    }

    private fun updateActionButton(proxy: MediaPlayerProxy) {
        // States 3, 5, 6 and 7 show the play button. Any state not listed leaves the button as it
        // was last set.
        when (proxy.getPlayState()) {
            3, 5, 6, 7 -> {
                remoteViews.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                remoteViews.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, playPendingIntent)
            }
            // playing: show the pause button
            4 -> {
                remoteViews.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_pause)
                remoteViews.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pausePendingIntent)
            }
        }
    }

    fun updateNotification(proxy: MediaPlayerProxy) {
        // Updates from a proxy that is not current are ignored, so a player that lost the
        // notification cannot change it.
        if (proxy != player)
            return
        builder?.let {
            updateActionButton(proxy)
            it.setCustomContentView(remoteViews)
            it.setStyle(Notification.DecoratedCustomViewStyle())
            val notification = it.build()
            // It will also show the notification
            service.startForeground(appId.hashCode(), notification)
        }
    }

    /**
     * Finds a player by matching both instanceId and playerId, or creates a MediaPlayerProxy and
     * keeps it. A second call with the same pair returns the same object.
     */
    fun obtainPlayer(instanceId: Int, playerId: String): VideoPlayer {
        return players.firstOrNull { player -> player.getInstanceId() == instanceId && player.getPlayerId() == playerId }
                ?: MediaPlayerProxy(instanceId, playerId, this).also {
                    players.add(it)
                }
    }

    fun showNotification(proxy: MediaPlayerProxy, titleStr: String?, bitmap: Bitmap?) {
        // The caller becomes current, and the previous proxy's update and clear calls stop having
        // any effect.
        player = proxy
        // The app icon serves as both the small icon and the cover when no bitmap is given.
        val icon = service.packageManager.getApplicationInfo(service.packageName, 0).icon
        val title = titleStr ?: "No title"
        val coverImage = bitmap ?: BitmapFactory.decodeResource(service.resources, icon)
        builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every show; creating a channel whose id already exists is allowed.
            val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
                createNotificationChannel(notificationChannel)
            }
            Notification.Builder(service, channelId)
        } else {
            Notification.Builder(service)
        }
        builder?.apply {
            @Suppress("DEPRECATION")
            this.setSmallIcon(icon)
            // set custom content view
            remoteViews.setTextViewText(R.id.fin_applet_video_title, title)
            remoteViews.setImageViewBitmap(R.id.fin_applet_video_cover, coverImage)
            updateActionButton(proxy)
            this.setStyle(Notification.DecoratedCustomViewStyle())
            this.setCustomContentView(remoteViews)
            val notification = this.build()
            // It will also show the notification
            service.startForeground(appId.hashCode(), notification)
            // The registered flag makes repeated shows register only once.
            remoteReceiver.register()
        }
    }

    fun clearNotification(proxy: MediaPlayerProxy) {
        if (proxy != player)
            return
        // Passing true also removes the notification.
        service.stopForeground(true)
        remoteReceiver.unregister()
        // Builder and player are both cleared, so only a new showNotification() brings the
        // notification back.
        builder = null
        player = null
    }

    fun removePlayer(player: VideoPlayer) {
        players.remove(player)
        // The notification is not cleared here; that happens only through clearNotification().
        if (players.isEmpty())
            binder.removeManager(appId)
    }

    inner class ControlReceiver : BroadcastReceiver() {
        private var registered = false

        fun register() {
            // The flag also keeps unregister() from running for a receiver that is not registered,
            // which Android rejects with an exception.
            if (registered)
                return
            // Android 14 rejects a receiver of the app's own broadcasts registered without saying
            // whether it is exported; the notification's PendingIntents come from the app itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(this, IntentFilter(remoteAction), Context.RECEIVER_NOT_EXPORTED)
            } else {
                service.registerReceiver(this, IntentFilter(remoteAction))
            }
            registered = true
        }

        fun unregister() {
            if (!registered)
                return
            service.unregisterReceiver(this)
            registered = false
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return
            // Taps that arrive after clearNotification() find no player and are ignored.
            val current = player ?: return
            intent ?: return
            when (intent.action) {
                remoteAction -> {
                    Log.v("AppPlayerManager", "onReceive CODE=${intent.getIntExtra(KEY_CODE, 0)}")
                    // A missing code extra reads as 0 and matches no branch.
                    when (intent.getIntExtra(KEY_CODE, 0)) {
                        CODE_PAUSE -> {
                            current.pause()
                        }
                        CODE_PLAY -> {
                            // State 6 resumes; any other state restarts playback with replay().
                            if (current.getPlayState() == 6) {
                                current.resume()
                            } else {
                                current.replay()
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val ACTION_REMOTE_CONTROL = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        /**
         * The extra's key is the same string as the action prefix and is used only as the key of
         * the code extra.
         */
        private const val KEY_CODE = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        private const val CODE_PAUSE = 1
        private const val CODE_PLAY = 2
    }
}
