// Stand-in for the NetEase live player's com.netease.neliveplayer.sdk.NELivePlayer (the SDK is not
// served; a player is a device here). It takes the data source and plays it on a clock of its own:
// prepareAsync reports size changed and prepared (and starts when autoplay is set), start/pause
// move the position on, seekTo reports seek complete, the sync timestamp listener hears the
// position at its interval while playing, release reports released. It decodes and draws nothing.
package com.netease.neliveplayer.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.netease.neliveplayer.sdk.model.NEAutoRetryConfig;
import com.netease.neliveplayer.sdk.model.NESDKConfig;

public class NELivePlayer {
    /** The length the stand-in gives a recorded source; a live stream (rtmp, flv, m3u8) has none. */
    public static final long RECORDED_DURATION = 60 * 60 * 1000L;
    /**
     * Every prepared source reports this fixed 1280x720 size here, while a real player reports the
     * stream's own size.
     */
    public static final int VIDEO_WIDTH = 1280;
    public static final int VIDEO_HEIGHT = 720;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private boolean shouldAutoplay;
    private boolean prepared;
    private boolean playing;
    private long position;
    private long startedAt;
    private long syncInterval;
    private SurfaceHolder display;
    private NEAutoRetryConfig autoRetryConfig;
    private OnPreparedListener onPreparedListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnReleasedListener onReleasedListener;
    private OnErrorListener onErrorListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnCurrentSyncTimestampListener onCurrentSyncTimestampListener;
    private OnInfoListener onInfoListener;

    /**
     * Ignores the context and config here, while the real SDK's init sets the player SDK up before
     * any player is made.
     */
    public static void init(Context context, NESDKConfig config) {
    }

    public static NELivePlayer create() {
        return new NELivePlayer();
    }

    public void setDataSource(String path) {
        dataSource = path;
        prepared = false;
        playing = false;
        position = 0;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setShouldAutoplay(boolean shouldAutoplay) {
        this.shouldAutoplay = shouldAutoplay;
    }

    /**
     * The config is kept but never read, so no failed source is retried here, while the real
     * player retries as this config sets.
     */
    public void setAutoRetryConfig(NEAutoRetryConfig config) {
        autoRetryConfig = config;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void prepareAsync() {
        final String source = dataSource;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (source == null || source != dataSource) return;
                prepared = true;
                if (onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(NELivePlayer.this, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
                }
                if (onPreparedListener != null) onPreparedListener.onPrepared(NELivePlayer.this);
                if (shouldAutoplay) start();
            }
        });
    }

    public void start() {
        if (!prepared || playing) return;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleSync();
    }

    public void pause() {
        if (!playing) return;
        position = getCurrentPosition();
        playing = false;
    }

    public void stop() {
        pause();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long msec) {
        position = Math.max(0, getDuration() > 0 ? Math.min(msec, getDuration()) : msec);
        startedAt = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(NELivePlayer.this);
            }
        });
    }

    public long getDuration() {
        if (!prepared || isLive(dataSource)) return 0;
        return RECORDED_DURATION;
    }

    public long getCurrentPosition() {
        long now = position;
        if (playing) now += SystemClock.uptimeMillis() - startedAt;
        long duration = getDuration();
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public int getVideoWidth() {
        return prepared ? VIDEO_WIDTH : 0;
    }

    public int getVideoHeight() {
        return prepared ? VIDEO_HEIGHT : 0;
    }

    public void release() {
        boolean wasOpen = dataSource != null;
        playing = false;
        prepared = false;
        dataSource = null;
        display = null;
        handler.removeCallbacksAndMessages(null);
        if (wasOpen && onReleasedListener != null) onReleasedListener.onReleased(this);
    }

    private static boolean isLive(String source) {
        if (source == null) return false;
        String s = source.toLowerCase();
        return s.startsWith("rtmp:") || s.contains(".flv") || s.contains(".m3u8");
    }

    private void scheduleSync() {
        if (onCurrentSyncTimestampListener == null || syncInterval <= 0) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!playing || onCurrentSyncTimestampListener == null) return;
                onCurrentSyncTimestampListener.onCurrentSyncTimestamp(getCurrentPosition());
                handler.postDelayed(this, syncInterval);
            }
        }, syncInterval);
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        onVideoSizeChangedListener = l;
    }

    public void setOnReleasedListener(OnReleasedListener l) {
        onReleasedListener = l;
    }

    /**
     * The listener is stored but never called, since nothing fails here, while a real player
     * reports playback errors through it.
     */
    public void setOnErrorListener(OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        onSeekCompleteListener = l;
    }

    public void setOnCurrentSyncTimestampListener(long interval, OnCurrentSyncTimestampListener l) {
        syncInterval = interval;
        onCurrentSyncTimestampListener = l;
    }

    /**
     * This listener is also never called here, while a real player sends info events through it.
     */
    public void setOnInfoListener(OnInfoListener l) {
        onInfoListener = l;
    }

    public interface OnPreparedListener {
        void onPrepared(NELivePlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(NELivePlayer mp, int width, int height, int sarDen, int sarNum);
    }

    public interface OnReleasedListener {
        void onReleased(NELivePlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(NELivePlayer mp, int what, int extra);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(NELivePlayer mp);
    }

    public interface OnCurrentSyncTimestampListener {
        void onCurrentSyncTimestamp(long timestamp);
    }

    public interface OnInfoListener {
        boolean onInfo(NELivePlayer mp, int what, int extra);
    }
}
