/*
 * Opens the PictureSelector camera or video gallery for a Flutter method call and answers the
 * MethodChannel.Result with what was picked. The constructor does all the work at once: ONLY_IMAGE
 * and ONLY_VIDEO go straight to the camera, and every other type goes to a gallery limited to MP4
 * videos and to a maximum count, length and file size. Both routes send a pick or a cancel into
 * resultHandle, which turns each LocalMedia into a map of path, thumbnail, mime type and formatted
 * duration and replies through result.success. Gallery picks are copied into the app sandbox by
 * MeSandboxFileEngine.
 */
package selectVideo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectLimitType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.interfaces.OnSelectFilterListener;
import com.luck.picture.lib.interfaces.OnSelectLimitTipsListener;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.luck.picture.lib.utils.ToastUtils;

import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class SelectMedia {
    /**
     * Log tag shared by the per-item dump of paths and sizes in resultHandle.
     */
    private static final String PATH_TAG = "path";

    /**
     * 单独拍照/单独录视频时直接打开相机，其他类型打开视频相册
     */
    public SelectMedia(MethodChannel.Result result, Activity activity, int type, int maxNum, int maxVideoDuration, int maxSize) {

        // Only the two camera types skip the gallery; TYPE_ALL, TYPE_IMAGE, TYPE_VIDEO and any
        // unknown value all reach select, which does not read type.
        if (type==SelectMediaType.ONLY_IMAGE||type==SelectMediaType.ONLY_VIDEO){
            onlyCamera(result,activity,type,maxNum,maxVideoDuration);
        }else{
            select(result,activity,type,maxNum,maxVideoDuration,maxSize);
        }
    }

    /**
     * 打开相机拍摄
     */
    private void onlyCamera(MethodChannel.Result result, Activity activity, int type,int maxNum,int maxVideoDuration) {
        // ONLY_VIDEO records a video, ONLY_IMAGE takes a photo. A cancel answers Flutter with the
        // empty reply.
        PictureSelector.create(activity)
                .openCamera(type == SelectMediaType.ONLY_VIDEO ? SelectMimeType.ofVideo() : SelectMimeType.ofImage())
                .forResultActivity(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> selected) {
                        resultHandle(result, selected);
                    }

                    @Override
                    public void onCancel() {
                        // 取消
                        resultHandle(result, new ArrayList<>());
                    }
                });
    }

    /**
     * 打开视频相册，只允许选择MP4格式的视频
     *
     * @param type             TYPE_ALL=0 视频与图片, TYPE_IMAGE=1 图片, ONLY_IMAGE=2 单独拍照, TYPE_VIDEO=3 视频, ONLY_VIDEO=4 单独录视频
     * @param maxNum           最大选择数量
     * @param maxVideoDuration 视频最长时长，单位秒
     * @param maxSize          最大文件尺寸
     */
    private void select(MethodChannel.Result result, Activity activity, int type, int maxNum, int maxVideoDuration, int maxSize) {

        // ofVideo limits the gallery to videos for every type that reaches here, so TYPE_IMAGE and
        // TYPE_ALL also show videos only. The MP4 rule is enforced by the filter and limit-tip
        // listeners below, and the length by setFilterVideoMaxSecond.
        PictureSelector.create(activity)
                .openGallery(SelectMimeType.ofVideo())//视频
                .setImageEngine(SelectEngine.createGlideEngine())
                .isOriginalControl(true)//是否返回原图

                //设置默认筛选mimeType
                .setQueryOnlyMimeType()

                // 设置沙盒文件处理(拷贝path到自己的应用目录下)
                .setSandboxFileEngine(new MeSandboxFileEngine())

                //最长时长，这里的单位是秒
                .setFilterVideoMaxSecond(maxVideoDuration)

                // 生成视频缩略图
                .setVideoThumbnailListener(new VideoThumbListener(activity))

                .setMaxSelectNum(maxNum)
                .setSelectLimitTipsListener(new OnSelectLimitTipsListener() {
                    @Override
                    public boolean onSelectLimitTips(Context context, LocalMedia media,
                                                     SelectorConfig config, int limitType
                    ) {
                        // Only SELECT_NOT_SUPPORT_SELECT_LIMIT (13) shows the MP4 toast and returns
                        // true; every other limit type returns false.
                        if (limitType == SelectLimitType.SELECT_NOT_SUPPORT_SELECT_LIMIT) {
                            //判断mp4的mineType 若不是mp4则提示
                            ToastUtils.showToast(context, "仅支持MP4格式的视频，请重新选择");
                            return true;
                        }
                        return false;
                    }
                })

                // 过滤非mp4的视频
                .setSelectFilterListener(new OnSelectFilterListener() {

                    // The comparison is exact and case-sensitive, so an item reporting "VIDEO/MP4"
                    // is filtered out too.
                    @Override
                    public boolean onSelectFilter(LocalMedia media) {
                        //判断mp4的mineType 若不是mp4则过滤
                        // Exact match on "video/mp4"; returning true drops the item from the list.
                        return !media.getMimeType().equals("video/mp4");
                    }

                })
                /**
                 * maxSize 最大文件尺寸
                 */
                .setSelectMaxFileSize(maxSize)
                .forResult(new OnResultCallbackListener<LocalMedia>() {

                    // Both this callback and onCancel reply through result.success; neither path
                    // calls result.error.
                    @Override
                    public void onResult(ArrayList<LocalMedia> selected) {
                        //普通返回值
                        resultHandle(result, selected);
                    }

                    @Override
                    public void onCancel() {
                        // 取消
                        resultHandle(result, new ArrayList<>());
                    }
                });
    }

    /**
     * 处理选择结果，返回给Flutter
     *
     * @param result
     * @param selected 选择的媒体对象
     */
    private void resultHandle(MethodChannel.Result result, ArrayList<LocalMedia> selected) {

        // map starts as an empty map so that an empty selection still has a value to send; the
        // loop reassigns it, leaving it pointing at the last item's map.
        Map map = new HashMap();
        ArrayList<Map> list = new ArrayList<>();
        for (LocalMedia media : selected) {
            // Each item's map is added to list before it is filled, so list and the final map
            // share the same objects.
            map = new HashMap();
            list.add(map);
            //【视频播放地址】
            map.put("videoUrl", media.getAvailablePath());
            Log.e("", " 选择的文件里贝哦" + media.getVideoThumbnailPath());
            Log.e("", "文件类型" + media.getMimeType());
            // imgUrl and videoDuration are optional keys: a reply lacks them when there is no
            // thumbnail or when the duration is 0.
            if (media.getVideoThumbnailPath() != null) {
                //【视频封面图】
                map.put("imgUrl", media.getVideoThumbnailPath());
            }
            //【文件类型】
            map.put("mediaTypeMsg", media.getMimeType());
            // The duration is taken as milliseconds by formatDuration: 930000 gives 930 s, printed
            // as 00:15:30.
            long duration = media.getDuration();
            if (duration != 0) {
                //【时长】00:15:30
                map.put("videoDuration", formatDuration(duration));
            }
            // These values go only to logcat under the "path" tag; none of them reach the Flutter
            // reply.
            Log.i(PATH_TAG, "文件名: " + media.getFileName());
            Log.i(PATH_TAG, "是否压缩:" + media.isCompressed());
            Log.i(PATH_TAG, "压缩:" + media.getCompressPath());
            Log.i(PATH_TAG, "初始路径:" + media.getPath());
            Log.i(PATH_TAG, "绝对路径:" + media.getRealPath());
            Log.i(PATH_TAG, "是否裁剪:" + media.isCut());
            Log.i(PATH_TAG, "裁剪路径:" + media.getCutPath());
            Log.i(PATH_TAG, "是否开启原图:" + media.isOriginal());
            Log.i(PATH_TAG, "原图路径:" + media.getOriginalPath());
            Log.i(PATH_TAG, "沙盒路径:" + media.getSandboxPath());
            Log.i(PATH_TAG, "水印路径:" + media.getWatermarkPath());
            Log.i(PATH_TAG, "可用路径: " + media.getAvailablePath());
            Log.i(PATH_TAG, "视频缩略图:" + media.getVideoThumbnailPath());
            Log.i(PATH_TAG, "原始宽高: " + media.getWidth() + "x" + media.getHeight());
            Log.i(PATH_TAG, "裁剪宽高: " + media.getCropImageWidth() + "x" + media.getCropImageHeight());
            Log.i(PATH_TAG, "文件大小: " + PictureFileUtils.formatAccurateUnitFileSize(media.getSize()));
            Log.i(PATH_TAG, "文件时长: " + media.getDuration());
        }
        // One item is sent as its map, several as the list of their maps; an empty list (also a
        // cancel) sends an empty map.
        result.success(list.size() > 1 ? list : map);

    }


    /**
     * DateFormat.format accepts a Number and treats it as epoch milliseconds, so in UTC the time
     * of day equals the duration. HH wraps at 24 hours: 90000000 ms (25 h) prints 01:00:00.
     */
    public static String formatDuration(long millis) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.format(millis);
        } catch (IllegalArgumentException e) {
            System.err.println("Invalid duration input: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("Error formatting duration: " + e.getMessage());
        }
        // Fallback for either caught exception, in the same HH:mm:ss shape as a normal result.
        return "00:00:00";
    }

    /**
     * 自定义拷贝文件到指定目录
     * 还可以针对自己想要拷贝的类型来处理 图片、声音、视频、其他
     */
    private static class MeSandboxFileEngine implements UriToFileTransformEngine {

        /**
         * The source path is copied into the app sandbox and reported with srcPath as key and the
         * copy's path as value. With a null call nothing is copied and no answer is sent.
         */
        @Override
        public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
            if (call != null) {
                call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
            }
        }
    }
}
