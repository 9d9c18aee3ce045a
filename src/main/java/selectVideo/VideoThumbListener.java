/*
 * Makes a cover image for a video chosen in PictureSelector. onVideoThumbnail queues the work on
 * one background thread shared by all instances. There, createThumbnail reads the first frame with
 * MediaMetadataRetriever and saves it as a jpg in the cache's video_thumb folder. The result is
 * posted back to the main thread and given to the callback with the video path as its key. Covers
 * are therefore made one at a time, in the order they were asked for.
 */
package selectVideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnVideoThumbnailEventListener;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.BitmapUtils;

/**
 * 生成视频封面：取视频第一帧存成 jpg，在主线程把 (视频路径, 封面路径) 交回 PictureSelector；
 * 取不到帧时封面路径为 null（结果里就没有封面）
 */
public class VideoThumbListener implements OnVideoThumbnailEventListener {
    /**
     * Static and single-threaded, so every instance queues work on the same thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;

    public VideoThumbListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoThumbnail(Context context, String videoPath, OnKeyValueResultCallbackListener call) {
        executor.execute(() -> {
            String thumbPath = createThumbnail(videoPath);
            mainHandler.post(() -> {
                // A null callback still pays for the frame extraction; only the delivery is
                // skipped.
                if (call != null) {
                    call.onCallback(videoPath, thumbPath);
                }
            });
        });
    }

    private String createThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (videoPath.startsWith("content://")) {
                retriever.setDataSource(activity, Uri.parse(videoPath));
            } else {
                retriever.setDataSource(videoPath);
            }
            // Time 0 with OPTION_CLOSEST_SYNC takes the key frame nearest the start. The result is
            // null when no frame can be decoded.
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                return null;
            }
            File dir = new File(activity.getCacheDir(), "video_thumb");
            // The file name carries the millisecond time, so covers made at different moments get
            // different files.
            String thumbPath = new File(dir, "thumb_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
            boolean saved = BitmapUtils.saveBitmap(frame, thumbPath);
            // The bitmap is freed once written; only its path is passed on.
            frame.recycle();
            // A failed save gives "", while a missing frame or an exception gives null.
            return saved ? thumbPath : "";
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Any exception from release is swallowed so it can't replace the value already
                // returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
