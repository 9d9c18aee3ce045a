/*
 * Wraps one AbsFinMediaPlayer behind the VideoPlayer binder stub and tracks its own integer state,
 * so remote calls only reach the player in states that allow them. Commands such as setDataSource,
 * prepareAsync, start, pause and stop check the state, call the player, then go through setState.
 * setState handles audio focus, the noisy-audio receiver, the position timer, state listeners and
 * background notifications. Player events arrive in PlayerListenerImpl, which updates the state
 * and fans the events out to remote listener lists. Each list holds a weak reference back to this
 * proxy, and killing a list or losing a listener's process releases the proxy. Background playback
 * detaches the surface and reports state changes to PlaybackNotificationManager.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.os.RemoteCallbackList
import android.util.Patterns
import android.view.Surface
import com.syvonix.lib.applet.common.ext.StringExt
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.media.video.OnBackgroundPlaybackListener
import com.syvonix.lib.applet.media.video.OnBufferingUpdateListener
import com.syvonix.lib.applet.media.video.OnCompletionListener
import com.syvonix.lib.applet.media.video.OnErrorListener
import com.syvonix.lib.applet.media.video.OnInfoListener
import com.syvonix.lib.applet.media.video.OnPositionChangedListener
import com.syvonix.lib.applet.media.video.OnPreparedListener
import com.syvonix.lib.applet.media.video.OnSeekCompleteListener
import com.syvonix.lib.applet.media.video.OnStateChangedListener
import com.syvonix.lib.applet.media.video.PlayerEnv
import com.syvonix.lib.applet.media.video.PrepareCallback
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileDownloader
import com.syvonix.lib.applet.utils.FileNameUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min

class MediaPlayerProxy(
        private val playerIndex: Int,
        private val playerId: String,
        private val playerManager: PlaybackNotificationManager
) : VideoPlayer.Stub() {

    /**
     * Null until ensurePlayer creates it, and set back to null by releasePlayer on error or
     * release; most commands do nothing while it is null.
     */
    private var mediaPlayer: AbsFinMediaPlayer? = null
    /**
     * Set once by setPlayerEnv. setPosterInfo reads it for web poster URLs, so calling that before
     * an env is set throws UninitializedPropertyAccessException.
     */
    private lateinit var playerEnv: PlayerEnv
    // -1 error, 0 idle, 1 initialized, 2 preparing, 3 prepared, 4 started, 5 paused, 6 stopped, 7 completed, 8 end
    private var state = 0
    /**
     * Held from prepareAsync until onPrepared calls it once and clears it.
     */
    private var prepareListener: PrepareCallback? = null
    /**
     * Recorded only when setDataSource runs from state 0; startPlayback replays from this value.
     */
    private var dataSource: String? = null
    private var posterName: String? = null
    private var posterUrl: String? = null
    /**
     * -1 means no limit; a positive value from setPosterInfo caps what getDuration reports.
     */
    private var duration: Int = -1
    private var poster: Bitmap? = null
    /**
     * muted, looping and speed are remembered so that setState(1) can reapply them to a newly
     * created player.
     */
    private var muted: Boolean = false
    private var looping: Boolean = false
    private var speed: Float = 1f

    /**
     * These three lists live as long as the proxy, unlike the per-source lists in
     * PlayerListenerImpl; passing this gives each list its weak back-reference.
     */
    private val stateCallbacks = PlayerCallbackList<OnStateChangedListener>(this)
    private val positionCallbacks = PlayerCallbackList<OnPositionChangedListener>(this)
    private val backgroundCallbacks = PlayerCallbackList<OnBackgroundPlaybackListener>(this)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps positionUpdater from being posted twice.
     */
    private var positionTimerActive = false

    @Volatile
    private var backgroundPlayback = false

    /**
     * The first non-null env wins and later calls are ignored; a null env leaves it unset, so a
     * later non-null call still takes effect.
     */
    override fun setPlayerEnv(env: PlayerEnv?) {
        if (hasPlayerEnv()) {
            return
        }
        if (env != null) {
            playerEnv = env
        }
    }

    private fun hasPlayerEnv(): Boolean {
        return ::playerEnv.isInitialized
    }

    /**
     * Stops the timer before releasing so the updater never queries a released player; it leaves
     * the state alone, so callers set it afterwards.
     */
    private fun releasePlayer() {
        stopPositionTimer()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * A RemoteCallbackList that also holds a weak reference to its owning player. The lock keeps
     * two threads from being inside beginBroadcast/finishBroadcast at once, which
     * RemoteCallbackList does not allow.
     */
    private class PlayerCallbackList<E : IInterface>(player: VideoPlayer) : RemoteCallbackList<E>() {
        private var playerRef: WeakReference<VideoPlayer>? = WeakReference<VideoPlayer>(player)
        private val lock = ReentrantLock()

        /**
         * Releases the owning player and then drops the reference, so afterwards isPlayerGone is
         * true and dispatch and kill do nothing.
         */
        private fun clearPlayerRef() {
            playerRef?.get()
                    ?.let {
                        it.release()
                    }
            playerRef?.clear()
            playerRef = null
        }

        fun isPlayerGone(): Boolean {
            return playerRef?.get() == null
        }

        /**
         * Unregisters every listener and unlinks their deaths, without releasing the player.
         */
        fun unregisterAll() {
            super.kill()
        }

        /**
         * Only a list whose player reference is still live unregisters its listeners here and then
         * releases the owning player through clearPlayerRef.
         */
        override fun kill() {
            if (isPlayerGone()) {
                return
            }
            super.kill()
            clearPlayerRef()
        }

        /**
         * RemoteCallbackList calls this when a registered listener's process dies; the whole proxy
         * is then released, which ends playback for every other listener too.
         */
        override fun onCallbackDied(callback: E) {
            super.onCallbackDied(callback)
            clearPlayerRef()
        }

        /**
         * Calls each registered listener in turn. A Throwable from one listener is printed and the
         * loop moves on to the next, so one failing client does not block the rest.
         */
        fun dispatch(from: String, item: (E) -> Unit) {
            if (isPlayerGone()) {
                return
            }
            lock.lock()
            try {
                val count = beginBroadcast()
                for (index in 0 until count) {
                    try {
                        item.invoke(getBroadcastItem(index))
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                finishBroadcast()
            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * The event lists stay null until createCallbacks runs from setDataSource. Listeners added
     * before that are dropped by the null-safe register. Each createCallbacks call unregisters the
     * earlier lists' listeners and swaps in new lists, so those listeners are no longer reached.
     */
    private inner class PlayerListenerImpl : AbsFinMediaPlayer.PlayerListener {

        private var preparedCallbacks: PlayerCallbackList<OnPreparedListener>? = null
        private var infoCallbacks: PlayerCallbackList<OnInfoListener>? = null
        private var bufferingCallbacks: PlayerCallbackList<OnBufferingUpdateListener>? = null
        private var seekCallbacks: PlayerCallbackList<OnSeekCompleteListener>? = null
        private var completionCallbacks: PlayerCallbackList<OnCompletionListener>? = null
        private var errorCallbacks: PlayerCallbackList<OnErrorListener>? = null

        override fun onVideoSizeChanged(width: Int, height: Int) {
        }

        fun getPreparedCallbacks(): PlayerCallbackList<OnPreparedListener>? {
            return preparedCallbacks
        }

        fun getInfoCallbacks(): PlayerCallbackList<OnInfoListener>? {
            return infoCallbacks
        }

        fun getBufferingCallbacks(): PlayerCallbackList<OnBufferingUpdateListener>? {
            return bufferingCallbacks
        }

        fun getSeekCallbacks(): PlayerCallbackList<OnSeekCompleteListener>? {
            return seekCallbacks
        }

        fun getCompletionCallbacks(): PlayerCallbackList<OnCompletionListener>? {
            return completionCallbacks
        }

        fun getErrorCallbacks(): PlayerCallbackList<OnErrorListener>? {
            return errorCallbacks
        }

        fun clear() {
            preparedCallbacks?.kill()
            preparedCallbacks = null
            infoCallbacks?.kill()
            infoCallbacks = null
            bufferingCallbacks?.kill()
            bufferingCallbacks = null
            seekCallbacks?.kill()
            seekCallbacks = null
            completionCallbacks?.kill()
            completionCallbacks = null
            errorCallbacks?.kill()
            errorCallbacks = null
        }

        fun createCallbacks() {
            // unregisterAll is used here rather than kill, because kill would release the proxy
            // through clearPlayerRef.
            listOf(preparedCallbacks, infoCallbacks, bufferingCallbacks, seekCallbacks, completionCallbacks, errorCallbacks).forEach { it?.unregisterAll() }
            preparedCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            infoCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            bufferingCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            seekCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            completionCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            errorCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
        }

        /**
         * The state becomes 3 before prepareListener runs, so the startPlayback chain sees state 3
         * and calls start. Clearing the listener makes it fire only once.
         */
        override fun onPrepared(mp: AbsFinMediaPlayer) {
            setState(3)
            prepareListener?.onPrepared()
            prepareListener = null
            preparedCallbacks?.dispatch("outerOnPreparedListener") { it.onPrepared(this@MediaPlayerProxy) }
        }

        /**
         * Returning true reports the info event as handled.
         */
        override fun onInfo(mp: AbsFinMediaPlayer, what: Int, extra: Int): Boolean {
            infoCallbacks?.dispatch("outerOnInfoListener") { it.onInfo(this@MediaPlayerProxy, what, extra) }
            return true
        }

        override fun onBufferingUpdate(mp: AbsFinMediaPlayer, percent: Int) {
            bufferingCallbacks?.dispatch("outerOnBufferingUpdateListener") {
                it.onBufferingUpdate(this@MediaPlayerProxy, percent)
            }
        }

        override fun onSeekComplete(mp: AbsFinMediaPlayer) {
            seekCallbacks?.dispatch("outerOnSeekCompleteListener") {
                it.onSeekComplete(this@MediaPlayerProxy)
            }

        }

        override fun onCompletion(mp: AbsFinMediaPlayer) {
            // setState(7) also sends a final position equal to the duration and stops the timer
            // when looping is off.
            setState(7)
            completionCallbacks?.dispatch("outerOnCompletionListener") {
                it.onCompletion(this@MediaPlayerProxy)
            }
        }

        /**
         * The player is released first, so later commands find mediaPlayer null; release still
         * proceeds in state -1. Returning true marks the error as handled.
         */
        override fun onError(mp: AbsFinMediaPlayer, what: Int, extra: Int, error: String?): Boolean {
            releasePlayer()
            setState(-1)
            errorCallbacks?.dispatch("outerOnErrorListener") { it.onError(this@MediaPlayerProxy, what, extra) }
            return true
        }
    }

    /**
     * Runs on the main looper every 250 ms while the timer is active. In states that have no valid
     * position it stops the timer, so that entering state 4 starts it again.
     */
    private val positionUpdater = object : Runnable {
        override fun run() {
            if (!positionTimerActive) {
                handler.removeCallbacks(this)
                return
            }
            if (state in intArrayOf(0, 1, 2, -1)) {
                stopPositionTimer()
                return
            }
            positionCallbacks.dispatch("positionCallback") {
                it.onPositionChanged(this@MediaPlayerProxy, getCurrentPosition(), getDuration())
            }
            // Reschedules itself, which gives about four position updates a second while the state
            // allows them.
            handler.postDelayed(this, 250)
        }
    }

    /**
     * The first tick comes 250 ms after the start, not immediately.
     */
    private fun startPositionTimer() {
        if (positionTimerActive) {
            return
        }
        positionTimerActive = true
        handler.postDelayed(positionUpdater, 250)
    }

    private fun stopPositionTimer() {
        if (!positionTimerActive) {
            return
        }
        positionTimerActive = false
        handler.removeCallbacks(positionUpdater)
    }

    private val playerListener = PlayerListenerImpl()
    /**
     * Registered only while the state is 4. setRegistered does nothing when the value is
     * unchanged, so unregisterReceiver is never called on a receiver that is not registered, which
     * would throw IllegalArgumentException.
     */
    private val noisyReceiver = object : BroadcastReceiver() {

        private var registered: Boolean = false

        @Synchronized
        fun setRegistered(value: Boolean) {
            if (registered == value) return
            if (value) {
                playerManager.getContext().registerReceiver(this, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            } else {
                playerManager.getContext().unregisterReceiver(this)
            }
            registered = value
        }

        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Identity is playerIndex plus playerId, so two proxies with the same pair compare equal; this
     * matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        return if (other is MediaPlayerProxy)
            playerIndex == other.getPlayerIndex() && playerId == other.getPlayerId()
        else super.equals(other)
    }


    /**
     * Example: index 2 and id "a" give 31 * 2 + 97 = 159.
     */
    override fun hashCode(): Int {
        return 31 * playerIndex + playerId.hashCode()
    }

    /**
     * Creates the player on first use, moves to state 0 through setState so listeners see idle,
     * and sets media audio attributes before handing the player out.
     */
    private fun ensurePlayer(): AbsFinMediaPlayer {
        var player = mediaPlayer
        if (player == null) {
            player = FinMediaPlayerClient.getMediaPlayer()
            setState(0)
            val audioAttributes = AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            player.setAudioAttributes(audioAttributes)
            mediaPlayer = player
        }
        return mediaPlayer!!
    }

    /**
     * Outside state 0 the player's source and dataSource stay unchanged, but the listener lists
     * are still rebuilt and the state moves to 1. Listeners must be added after this call, because
     * createCallbacks drops the earlier ones.
     */
    override fun setDataSource(source: String) {
        val player = ensurePlayer()

        if (state == 0) {
            player.setDataSource(playerManager.getContext(), source)
            dataSource = source
        }

        playerListener.createCallbacks()
        player.setPlayerListener(playerListener)
        // Entering state 1 reapplies the saved speed, looping and mute to the player.
        setState(1)
    }

    /**
     * Walks the state machine towards playing. From 0 it calls setDataSource (to 1), then
     * prepareAsync (to 2). When onPrepared reenters at 3, start moves it to 4. From 6 it resets to
     * 0 and repeats the walk. Without a dataSource, or in states 2, 4, 5, 7, -1 and 8, it does
     * nothing.
     */
    fun startPlayback() {
        dataSource?.let {
            when (state) {
                0 -> {
                    setDataSource(it)
                    startPlayback()
                }
                1 -> prepareAsync(object : PrepareCallback.Stub() {
                    override fun onPrepared() {
                        startPlayback()
                    }
                })
                3 -> start()
                6 -> {
                    reset()
                    startPlayback()
                }
                else -> {

                }
            }
        }
    }

    override fun addOnInfoListener(listener: OnInfoListener) {
        playerListener.getInfoCallbacks()?.register(listener)
    }

    override fun addOnStateChangedListener(listener: OnStateChangedListener) {
        stateCallbacks.register(listener)
    }

    override fun addOnPositionChangedListener(listener: OnPositionChangedListener) {
        positionCallbacks.register(listener)
    }

    override fun addOnBackgroundPlaybackListener(listener: OnBackgroundPlaybackListener) {
        backgroundCallbacks.register(listener)
    }

    /**
     * A repeated state is a no-op, so all side effects fire only on a change. Example 5 to 4: the
     * receiver is registered, focus requested, listeners told 4, the notification updated if in
     * background, and the volume restored with the timer started.
     */
    private fun setState(newState: Int) {
        if (state == newState) {
            return
        }

        noisyReceiver.setRegistered(newState == 4)
        if (newState == 4) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        } else {
            // Every state other than 4 gives up audio focus, so pausing or completing releases it.
            audioManager.abandonAudioFocus(audioFocusListener)
        }

        state = newState
        stateCallbacks.dispatch("stateCallback") {
            it.onStateChanged(this, newState)
        }

        if (backgroundPlayback) {
            notifyBackgroundState(state)
        }
        when (newState) {
            1 -> {
                setSpeed(speed)
                setLooping(looping)
                setMuted(muted)
            }
            3 -> {

            }
            4 -> {
                audioFocusListener.unmute()
                startPositionTimer()
            }
            5 -> {
                stopPositionTimer()
            }
            7 -> {
                // When looping, the player restarts by itself, so the timer keeps running.
                if (!looping) {
                    positionCallbacks.dispatch("positionCallback") {
                        it.onPositionChanged(this, getDuration(), getDuration())
                    }
                    stopPositionTimer()
                }
            }
            6 -> {
                stopPositionTimer()
            }
            -1 -> {
                stopPositionTimer()
            }
            8 -> {
                stopPositionTimer()
            }
        }
    }

    /**
     * Errors report not playing without touching the player; otherwise the answer comes from the
     * player, or false when there is none.
     */
    override fun isPlaying(): Boolean {
        return when (state) {
            -1 -> false
            else -> mediaPlayer?.isPlaying ?: false
        }
    }

    /**
     * Example: setPosterInfo duration 30000 and a player reporting 31250 give 30000; with duration
     * -1 the player's 31250 is returned. States without a valid duration return 0.
     */
    override fun getDuration(): Int {
        if (state in intArrayOf(0, 1, 2, -1)) {
            return 0
        }
        var newDuration = 0
        try {
            newDuration = mediaPlayer?.duration ?: 0
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return if (duration > 0) {
            min(duration, newDuration)
        } else {
            newDuration
        }
    }

    /**
     * Returns 0 in the error state, without a player, or when the player throws.
     */
    override fun getCurrentPosition(): Int {
        if (state == -1) {
            return 0
        }
        var position = 0
        return try {
            position = mediaPlayer?.currentPosition ?: 0
            position
        } catch (e: Throwable) {
            e.printStackTrace()
            position
        }
    }

    /**
     * Runs only in states 3, 4, 5, 7 or 8 and only with a player. From 7 it rewinds to 0 first so
     * completed media plays again.
     */
    override fun start() {
        mediaPlayer?.let {
            if (state == 7) {
                it.seekTo(0)
            }
            if (state !in intArrayOf(0, 1, 2, 6, -1)) {
                it.start()
                setState(4)
            }
        }
    }

    /**
     * Pausing only takes effect from 4, 5, 7 or 8.
     */
    override fun pause() {
        mediaPlayer?.let {
            if (state !in intArrayOf(0, 1, 2, 3, 6, -1)) {
                it.pause()
                setState(5)
            }
        }
    }

    /**
     * Stopping only takes effect from 3, 4, 5, 7 or 8; from 6, prepare or prepareAsync are needed
     * before playing again.
     */
    override fun stop() {
        mediaPlayer?.let {
            if (state !in intArrayOf(0, 1, 2, -1)) {
                it.stop()
                setState(6)
            }
        }
    }

    /**
     * Works from any state while a player exists and returns it to 0, where setDataSource can set
     * a new source.
     */
    override fun reset() {
        mediaPlayer?.let {
            it.reset()
            setState(0)
        }
    }

    /**
     * Synchronous prepare, allowed only from 1 or 6, moving straight to 3.
     */
    override fun prepare() {
        if (state == 2) {
            return
        }
        mediaPlayer?.let {
            if (state in intArrayOf(1, 6)) {
                it.prepare()
                setState(3)
            }
        }
    }

    /**
     * While already preparing, a new listener replaces the old one, so only the latest is called.
     * Otherwise it starts only from 1 or 6.
     */
    override fun prepareAsync(listener: PrepareCallback?) {
        if (state == 2) {
            prepareListener = listener
            return
        }
        mediaPlayer?.let {
            if (state in intArrayOf(1, 6)) {
                prepareListener = listener
                it.prepareAsync()
                setState(2)
            }
        }
    }

    override fun release() {
        // A player that an error released (state -1) still goes through the rest of release.
        if (mediaPlayer == null && state != -1) {
            return
        }
        // This must null mediaPlayer and leave state -1 before the callback lists are killed.
        // Killing a list calls back into release() through clearPlayerRef, and that nested call
        // then returns early on the check above.
        releasePlayer()
        setState(8)
        posterName = null
        posterUrl = null
        duration = -1
        poster = null
        dataSource = null
        // Each list still holding its weak reference releases the proxy again when killed, which
        // returns early on the first check.
        playerListener.clear()
        stateCallbacks.kill()
        positionCallbacks.kill()
        backgroundCallbacks.kill()
        // The manager only knows about this proxy while it is in background playback, so cleanup
        // there is limited to that case.
        if (backgroundPlayback) {
            playerManager.clearNotification(this)
            playerManager.removePlayer(this)
        }
    }

    override fun getState(): Int {
        // Logs every read, so frequent polling fills the log.
        FLog.d(TAG, "getState state=$state")
        return state
    }

    override fun getPlayerTag(): String {
        val player = mediaPlayer
        return if (player != null) {
            player.tag ?: "No player"
        } else {
            "No player"
        }
    }

    override fun addOnPreparedListener(listener: OnPreparedListener) {
        playerListener.getPreparedCallbacks()?.register(listener)
    }

    /**
     * Ignored in background playback so a view cannot reattach a surface; exitBackgroundPlayback
     * does that. Otherwise it creates the player if needed.
     */
    override fun setSurface(surface: Surface?) {
        if (backgroundPlayback) {
            return
        }
        ensurePlayer().setSurface(surface)
    }

    /**
     * Reads the position before swapping the surface and seeks back to it afterwards, so playback
     * resumes where it was. It does nothing without a player.
     */
    override fun exitBackgroundPlayback(surface: Surface?) {
        if (!backgroundPlayback) {
            return
        }
        mediaPlayer?.let {
            val position = getCurrentPosition()
            it.setSurface(surface)
            seekTo(position)
            backgroundPlayback = false
            backgroundCallbacks.dispatch("backgroundPlaybackListener") {
                it.onBackgroundPlaybackChanged(this, backgroundPlayback)
            }
        }
    }

    override fun addOnSeekCompleteListener(listener: OnSeekCompleteListener) {
        playerListener.getSeekCallbacks()?.register(listener)
    }

    override fun addOnCompletionListener(listener: OnCompletionListener) {
        playerListener.getCompletionCallbacks()?.register(listener)
    }

    override fun addOnBufferingUpdateListener(listener: OnBufferingUpdateListener) {
        playerListener.getBufferingCallbacks()?.register(listener)
    }

    override fun getPlayerIndex(): Int {
        return playerIndex
    }

    override fun getPlayerId(): String {
        return playerId
    }

    override fun addOnErrorListener(listener: OnErrorListener) {
        playerListener.getErrorCallbacks()?.register(listener)
    }

    override fun isBackgroundPlayback(): Boolean = backgroundPlayback

    /**
     * Detaches the surface but keeps the player running. Without a player the flag stays false and
     * nothing is dispatched.
     */
    override fun enterBackgroundPlayback() {
        if (backgroundPlayback) {
            return
        }
        mediaPlayer?.let {
            it.setSurface(null)
            backgroundPlayback = true
            backgroundCallbacks.dispatch("backgroundPlaybackListener") {
                it.onBackgroundPlaybackChanged(this, backgroundPlayback)
            }
        }
    }

    /**
     * States 4, 5 and 6 refresh the notification, 8 removes it, and other states leave it as it
     * is.
     */
    private fun notifyBackgroundState(newState: Int) {
        if (!backgroundPlayback) {
            return
        }
        when (newState) {
            4, 5, 6 -> {
                playerManager.updateNotification(this)
            }
            8 -> {
                playerManager.clearNotification(this)
            }

            else -> {

            }
        }
    }

    /**
     * Resumes a paused player before removing the notification.
     */
    override fun hidePlaybackNotification() {
        if (isBackgroundPlayback()) {
            if (isPaused()) {
                start()
            }
            playerManager.clearNotification(this)
        }
    }

    /**
     * poster may still be null while a web download is running.
     */
    override fun showPlaybackNotification() {
        if (isBackgroundPlayback()) {
            playerManager.showNotification(this, posterName, poster)
        }
    }

    /**
     * The flag is stored even in the error state, where setVolume does nothing, so a later
     * setState(1) applies it.
     */
    override fun setMuted(muteEnabled: Boolean) {
        val vol = if (muteEnabled) 0.0f else 1.0f
        setVolume(vol, vol)
        muted = muteEnabled
    }

    override fun isMuted(): Boolean {
        return muted
    }

    /**
     * Ignored in the error state; otherwise saved even without a player and applied again at state
     * 1.
     */
    override fun setLooping(loop: Boolean) {
        if (state == -1) {
            return
        }
        looping = loop
        mediaPlayer?.isLooping = loop
    }

    /**
     * Reads the player rather than the saved flag, so it is false when no player exists.
     */
    override fun isLooping(): Boolean {
        return mediaPlayer?.isLooping ?: false
    }

    /**
     * Skipped in states 0, 1, 6 and -1. A position update is sent right after the seek request,
     * without waiting for onSeekComplete.
     */
    override fun seekTo(position: Int) {
        if (state in intArrayOf(0, 1, 6, -1)) {
            return
        }
        mediaPlayer?.seekTo(position.toLong())
        positionCallbacks.dispatch("positionCallback") {
            it.onPositionChanged(this, getCurrentPosition(), getDuration())
        }
    }

    override fun setVolume(volumeLeft: Float, volumeRight: Float) {
        if (state == -1) {
            return
        }
        mediaPlayer?.setVolume(volumeLeft, volumeRight)
    }

    /**
     * Always saved, but applied to the player only outside states 0 and 6; state 1 applies it
     * later.
     */
    override fun setSpeed(rate: Float) {
        speed = rate
        if (state == 0 || state == 6) {
            return
        }
        mediaPlayer?.setSpeed(rate)
    }

    override fun getVideoWidth(): Int = if (state == -1) 0 else mediaPlayer?.videoWidth ?: 0

    override fun getVideoHeight(): Int = if (state == -1) 0 else mediaPlayer?.videoHeight ?: 0

    /**
     * Defaults to 1 when no player exists.
     */
    override fun getSpeed(): Float = mediaPlayer?.speed ?: 1f

    override fun prepareAsync() {
        prepareAsync(null)
    }

    override fun isPaused(): Boolean {
        return state == 5
    }

    /**
     * An empty URL leaves poster unchanged. A web URL is downloaded into the env cache dir and
     * decoded on success, and download errors are ignored. Any other value is treated as a local
     * path and decoded on the calling thread if the file exists.
     */
    override fun setPosterInfo(posterName: String, posterUrl: String, duration: Int) {
        this.posterName = posterName
        this.posterUrl = posterUrl
        this.duration = duration

        if (StringExt.isNotNullOrEmpty(this.posterUrl)) {
            if (Patterns.WEB_URL.matcher(posterUrl).matches()) {
                FileDownloader().also {
                    it.download(this.posterUrl, playerEnv.getCacheDir(), FileNameUtils.fromUrl(posterUrl), object : FinCallback<File> {
                        override fun onSuccess(file: File?) {
                            if (file != null) {
                                poster = BitmapFactory.decodeFile(file.absolutePath)
                            }
                        }

                        override fun onProgress(progress: Int, message: String?) {

                        }

                        override fun onError(code: Int, message: String?) {

                        }
                    })
                }
            } else {
                val file = File(posterUrl)
                if (file.exists()) {
                    poster = BitmapFactory.decodeFile(file.absolutePath)
                }
            }

        }
    }

    /**
     * Built during construction from the notification manager's context; setState and
     * audioFocusListener use it.
     */
    private val audioManager: AudioManager = playerManager.getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Its own muted flag means unmute only undoes a mute this listener applied after a transient
     * focus loss. Entering state 4 calls unmute to restore the volume. It mutes through the volume
     * alone and unmutes to the user's own mute setting, which it leaves as it was.
     */
    private val audioFocusListener = object : AudioManager.OnAudioFocusChangeListener {
        private var muted = false

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                // Only transient losses mute. A permanent AUDIOFOCUS_LOSS is not matched, so it
                // neither mutes nor unmutes.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    mute()
                }
                AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    unmute()
                }
            }
        }

        fun mute() {
            if (muted) {
                return
            }
            this@MediaPlayerProxy.setVolume(0.0f, 0.0f)
            muted = true
        }

        fun unmute() {
            if (!muted) {
                return
            }
            // Restores the user's own choice: volume 0 if the proxy is muted, otherwise 1.
            this@MediaPlayerProxy.setMuted(this@MediaPlayerProxy.muted)
            muted = false
        }
    }

    companion object {
        private val TAG = MediaPlayerProxy::class.java.simpleName
    }
}
