/*
 * Base screen for getting images; every flow ends by calling upLoadFile with a list of paths.
 * takePhoto makes sure the camera permission is granted, asking for it when needed. openCamera
 * then has a camera app write to a new file whose path is kept in photoPath. onActivityResult
 * reads that file back, shrinks it if asked, draws the watermark and passes the path on. pickPhoto
 * lets PictureSelector choose images, copies them into the sandbox and can shrink each one. The
 * fields set by takePhoto are read again only when the camera result returns.
 */
package takephoto.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import selectVideo.SelectEngine;
import utils.BitmapUtils;
import utils.ToastUtils;
import utils.WaterUtils;

/**
 * 拍照/选图的基类：takePhoto 请相机应用拍一张，加上时间、地址和姓名水印；pickPhoto 从相册选至多
 * count 张。两者都以 upLoadFile(图片路径) 结束（取消时是空列表），子类覆盖它交出结果。
 */
public class TakePicActivity extends AppCompatActivity {
    /**
     * onActivityResult and onRequestPermissionsResult return early on any other request code.
     */
    private static final int REQUEST_TAKE_PHOTO = 0x3101;
    private static final int REQUEST_CAMERA_PERMISSION = 0x3102;
    /** 压缩时图片的最大宽度 */
    private static final int MAX_WIDTH = 1080;

    /**
     * Set before the camera opens and read when its result arrives; these fields live only in this
     * instance.
     */
    private String photoPath;
    private String adress;
    private String realName;
    private boolean isCompress;

    /**
     * @param isCompress 宽于 1080 的照片按宽度等比缩小
     * @param adress     水印里的地址
     * @param realName   水印里的姓名
     */
    public void takePhoto(boolean isCompress, String adress, String realName) {
        this.isCompress = isCompress;
        this.adress = adress;
        this.realName = realName;
        // Without the grant, the flow continues in onRequestPermissionsResult, which either opens
        // the camera or ends with an empty list.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        openCamera();
    }

    private void openCamera() {
        // getExternalFilesDir returns null when shared storage isn't available, so the internal
        // files dir is used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        // The name carries the time to the millisecond, so photos taken in different milliseconds
        // don't overwrite each other.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        photoPath = file.getAbsolutePath();
        // The camera app writes through this content URI. The authority must match this app's
        // declared FileProvider, and the directory must be one that provider shares.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The write grant is what lets the camera app save into the URI it receives.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(this, "没有可用的相机");
            upLoadFile(new ArrayList<>());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty grantResults, which comes back when the prompt is interrupted, counts as
        // denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ToastUtils.showToast(this, "请允许使用相机");
            upLoadFile(new ArrayList<>());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        // A bitmap results only from RESULT_OK with a readable file. A cancel or an unreadable
        // file leaves paths empty.
        Bitmap bitmap = resultCode == RESULT_OK ? BitmapUtils.getBitmapByFile(new File(photoPath)) : null;
        if (bitmap != null) {
            // For example, a 4000 by 3000 photo becomes 1080 by 810, while one 1080 wide or
            // narrower is kept as is.
            if (isCompress && bitmap.getWidth() > MAX_WIDTH) {
                Bitmap scaled = BitmapUtils.compressByWidth(bitmap, MAX_WIDTH);
                // The original is freed once the scaled copy exists, and bitmap now refers to the
                // copy.
                bitmap.recycle();
                bitmap = scaled;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // 自下而上：时间、地址、姓名
            if (WaterUtils.addWatermarkBitmap(bitmap, time, adress, photoPath, realName)) {
                paths.add(photoPath);
            }
        }
        // This request always ends here, so a subclass hears back even on failure, with an empty
        // list.
        upLoadFile(paths);
    }

    /**
     * @param count      最多选几张
     * @param isCompress 宽于 1080 的图片按宽度等比缩小（存一份新图）
     */
    public void pickPhoto(int count, boolean isCompress) {
        // Opens a gallery of images only, with thumbnails from the shared Glide engine and at most
        // count picks. Each pick is copied into the sandbox, and forResult then delivers the picks
        // or a cancel.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(SelectEngine.createGlideEngine())
                .setMaxSelectNum(count)
                // 拷进应用沙盒，交出去的是可直接读的文件路径
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        ArrayList<String> paths = new ArrayList<>();
                        for (LocalMedia media : result) {
                            // isCompress here is pickPhoto's parameter, captured by the callback,
                            // not the field that takePhoto sets.
                            paths.add(isCompress ? compress(media.getAvailablePath()) : media.getAvailablePath());
                        }
                        upLoadFile(paths);
                    }

                    @Override
                    public void onCancel() {
                        upLoadFile(new ArrayList<>());
                    }
                });
    }

    private String compress(String path) {
        // Decodes the whole image to read its width. An unreadable file, or one at most 1080 wide,
        // returns the original path unchanged.
        Bitmap bitmap = BitmapUtils.getBitmapByFile(new File(path));
        if (bitmap == null || bitmap.getWidth() <= MAX_WIDTH) {
            return path;
        }
        // The copy goes to the cache dir as compress_<millis>_<original name>, so the source file
        // is left untouched.
        String out = new File(getCacheDir(), "compress_" + System.currentTimeMillis() + "_" + new File(path).getName()).getAbsolutePath();
        // If the save fails, the original path comes back, so the result list keeps one entry per
        // pick.
        boolean saved = BitmapUtils.saveBitmap(BitmapUtils.compressByWidth(bitmap, MAX_WIDTH), out);
        return saved ? out : path;
    }

    /**
     * 拍照/选图结束：filePath 是图片路径（取消时为空），子类覆盖它交出结果
     */
    public void upLoadFile(ArrayList<String> filePath) {
    }
}
