/*
 * Plays a local video, named by the videoPath intent extra, in a SurfaceView sized to keep the
 * video's aspect ratio. The submit button posts the same file to an upload endpoint. Playback
 * follows the surface lifecycle: surfaceCreated builds a looping MediaPlayer and prepares it
 * asynchronously, onPrepared resizes the view and starts playback, and surfaceDestroyed or
 * onDestroy stops and releases the player. The static Constant.playPosition carries the position
 * across pauses: onPause stores it, onPrepared seeks to it and resets it to -1, and onResume
 * restarts a surviving player only when a position is stored.
 */
package record;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import base.BaseActivity;
import base.httputils.Constant;
import base.httputils.JSONUtils;
import base.httputils.ProgressDialogHttp;

import com.evvilor.flutter_ahj_app.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

public class PlayerVideoActivity extends BaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, View.OnClickListener {

    SurfaceHolder sHolder;
    /**
     * Created in playVideo and set back to null each time it is released, so null means there is
     * no live player.
     */
    MediaPlayer player;
    SurfaceView video;
    Button btSub;
    String videoPath;
    /**
     * Megabyte size from contBufferForMB, computed in initView and only logged.
     */
    double videoSize;
    /**
     * Duration in milliseconds, read in onPrepared and logged.
     */
    int videoTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_video);
        initView();
        addListener();

    }

    public void initView(){
        video = findViewById(R.id.video);
        btSub = findViewById(R.id.btSub);

        videoPath = getIntent().getStringExtra("videoPath");
        btSub.setVisibility(View.VISIBLE);
        // A missing file yields 0 here instead of an exception, since contBufferForMB checks
        // exists first.
        videoSize = contBufferForMB(new File(videoPath));
        Log.e("TAG","videoSize = "+videoSize);
        Log.e("TAG","视频地址 = "+videoPath);

        sHolder = video.getHolder();
        sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering the callback defers playback until surfaceCreated, so the player is only
        // bound to a surface that already exists.
        sHolder.addCallback(this);
    }

    public void addListener(){
        btSub.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        upLoadFileData(videoPath);
    }

    /**
     * Sends the file as the multipart parameter "file", tagged with this activity, while a
     * progress dialog is shown; the dialog is dismissed on both outcomes.
     */
    public void upLoadFileData(String filePath){
        ProgressDialogHttp.showProgressDialog(this);
        PostRequest request = OkGo.post("https://api.upload.example/basics/v1/file")
                .tag(this)
                .params("file",new File(filePath));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                ProgressDialogHttp.disMissDialog();
                // A non-null response is parsed into FileUpLoad; a null one is treated like an
                // error and closes the activity.
                if (response != null) {
                    FileUpLoad fileUpLoad = JSONUtils.parserObject(response.body(),FileUpLoad.class);
                } else {
                    Toast.makeText(PlayerVideoActivity.this, "文件上传失败", Toast.LENGTH_SHORT).show();
                    finish();
                }

            }

            @Override
            public void onError(Response<String> response) {
                ProgressDialogHttp.disMissDialog();
                Toast.makeText(PlayerVideoActivity.this, "文件上传失败", Toast.LENGTH_SHORT).show();
                // Closing the activity on failure also runs onDestroy, which releases the player
                // and clears the saved position.
                finish();
                super.onError(response);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface gets a fresh player, because surfaceDestroyed releases the previous
        // one; a saved position is restored later in onPrepared.
        playVideo();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stop is attempted only while playing, but release runs in every case and the field is
        // cleared so later callbacks see no player.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer go on to call the completion listener, which does
        // nothing here.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("TAG","width = "+mp.getVideoWidth()+"\nheight = "+mp.getVideoHeight());
        videoTime = player.getDuration();
        Log.e("TAG","time = "+videoTime);

        resetSize();
        // A position saved by onPause is applied once and then reset to -1, so a later prepare
        // starts from the beginning.
        if (Constant.playPosition >= 0) {
            mp.seekTo(Constant.playPosition);
            Constant.playPosition = -1;
        }
        mp.start();
        mp.setDisplay(sHolder);
        mp.setScreenOnWhilePlaying(true);
        sHolder.setKeepScreenOn(true);
    }

    private void resetSize(){
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        //获取屏幕宽度
        int sWidth = dm.widthPixels;    //宽度--像素点
        //获取屏幕高度
        int sHeight = dm.heightPixels;

        float screenRatio= sWidth*1.0f/sHeight;

        // Dividing the screen width by the screen ratio gives back the screen height, e.g.
        // 1080/(1080/1920) = 1920, so this first layout spans the full width and height.
        int height =(int)(sWidth*1.0f/screenRatio);
       //宽度写死，高度自适应
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        video.setLayoutParams(layoutParams);

        //视频宽高比
        float videoRatio =  player.getVideoWidth()*1.0f /player.getVideoHeight() ;
        // Video narrower than the screen, e.g. 480x960 (0.5) on 1080x1920 (0.5625): keep height
        // 1920 and use width 1920*0.5 = 960, centred.
        if(screenRatio>videoRatio){
            int width =(int)(height*videoRatio);
            //宽度自适应，高度写死
            layoutParams = new RelativeLayout.LayoutParams( width,height);
            Log.e("TAG","计算过后的宽 = "+width);
            Log.e("TAG","计算过后的高 = "+height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            video.setLayoutParams(layoutParams);
        }
        // Video wider than the screen, e.g. 1920x1080 (about 1.78) on 1080x1920: keep width 1080
        // and use height 1080/1.78 ≈ 607, centred.
        if(screenRatio<videoRatio){
            int newHeight =(int)(sWidth/videoRatio);
            //宽度写死，高度自适应
            layoutParams = new RelativeLayout.LayoutParams( sWidth,newHeight);
            Log.e("TAG","计算过后的宽 = "+sWidth);
            Log.e("TAG","计算过后的高 = "+newHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            video.setLayoutParams(layoutParams);
        }
        // Exactly equal float ratios fill the parent; otherwise one of the two branches above
        // replaces the first layout.
        if(screenRatio==videoRatio){
            layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            video.setLayoutParams(layoutParams);
        }
    }

    public void playVideo() {
        player = new MediaPlayer();
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        // Looping means playback restarts at the end rather than stopping, which fits the empty
        // onCompletion.
        player.setLooping(true);
        try {
            player.setDataSource(videoPath);
            // Preparation finishes in the background and continues in onPrepared, which starts
            // playback.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "加载视频错误", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved only while playing, so pausing an already paused player keeps the
        // earlier saved value.
        if (player != null && player.isPlaying()) {
            Constant.playPosition = player.getCurrentPosition();
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (player != null) {
                // A player survives only when the surface was not destroyed. A position above 0
                // shows that onPause paused it, so it is restarted; any exception from start is
                // printed and ignored.
                if (Constant.playPosition > 0) {
                    player.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the shared static keeps a later instance from seeking to this video's
        // position.
        Constant.playPosition = -1;
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;

        }
    }


    /**
     * 采用使用java API解析采用算法计算文件大小
     *
     * @param file
     * @return 文件大小（M）
     */
    private double contBufferForMB(File file) {
        long fileS = 0;
        double filesize = 0;
        if (file != null) {
            if (file.exists()) {
                // For a directory, the entry sizes from contBuffer are summed and the total is
                // truncated to int.
                if (file.isDirectory()) {
                    File fileList[] = file.listFiles();
                    for (File f : fileList) {
                        filesize += contBuffer(f);
                    }
                    return (int) filesize;
                }
                // An existing file under 1 MB, including an empty one, reports 1. Larger files
                // report megabytes rounded half-up to two decimals, e.g. 5,500,000 bytes → 5371.09
                // KB → 5.2452 → 5.25. A null or missing file reports 0.
                fileS = file.length();
                double i = fileS / 1024.0;
                if (i < 1) {
                    return 1;
                } else {
                    i = i / 1024;
                    if (i < 1) {
                        return 1;
                    } else {
                        // Building from Double.toString rounds the decimal digits as printed
                        // rather than the binary double's exact value.
                        BigDecimal bd = new BigDecimal(Double.toString(i));
                        return bd.setScale(2, BigDecimal.ROUND_HALF_UP)
                                .doubleValue();
                    }
                }

            }
        }
        return 0;
    }

    /**
     * 采用使用java API解析采用算法计算文件大小
     *
     * @param file
     * @return 文件大小（字节）
     */
    private double contBuffer(File file) {
        // Counts bytes recursively: a file gives its length, a directory the sum over its entries
        // truncated to int, and a null or missing file 0.
        long fileS = 0;
        double filesize = 0;
        if (file != null) {
            if (file.exists()) {
                if (file.isDirectory()) {
                    File fileList[] = file.listFiles();
                    for (File f : fileList) {
                        filesize += contBuffer(f);
                    }
                    return (int) filesize;
                }
                fileS = file.length();
                return fileS;
            }
        }
        return 0;
    }
}
