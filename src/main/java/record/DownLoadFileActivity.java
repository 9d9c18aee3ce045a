/*
 * Downloads one file named by the launching intent into an ahj folder on external storage, then
 * lets the user open it. initView reads the intent extras and wires both cards. A tap on the
 * download card starts HttpClient.downloadFile, whose callback moves the screen between three
 * layouts: idle with the download card, downloading with progress text and bar, and done with the
 * open card. Failure returns to the idle layout. The downloaded File is kept in a field so the
 * open card can pass it to FileUtils.openF, and RESULT_OK is set for the caller once a download
 * succeeds.
 */
package record;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import base.BaseActivity;
import base.httputils.HttpClient;
import base.httputils.OnDownloadCallBack;

import com.evvilor.flutter_ahj_app.R;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.text.DecimalFormat;

import utils.StatusBarUtil;
import utils.ToastUtils;

import view.TitleWidget;

public class DownLoadFileActivity extends BaseActivity implements View.OnClickListener {
    private TitleWidget titleView;
    private TextView tvFileName;
    private TextView tvProgress;
    private TextView tvOver;
    private CardView cvDownload;
    private CardView cvOpen;
    private ProgressBar proBar;
    private String downUrl;
    private String filePath;
    private String fileName;
    /**
     * Set only in the download success callback, and the open card that reads it is made visible
     * in that same callback.
     */
    private File file;
    /**
     * Intent extra forwarded unchanged to HttpClient.downloadFile together with the URL and
     * folder.
     */
    private String custName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_load_file);
        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        initView();

    }

    public void initView(){
        titleView = findViewById(R.id.title12);
        tvFileName = findViewById(R.id.tvFileName);
        tvProgress = findViewById(R.id.tvProgress);
        tvOver = findViewById(R.id.tvOver);
        cvDownload = findViewById(R.id.cvDownload);
        cvOpen = findViewById(R.id.cvOpen);
        proBar = findViewById(R.id.proBar);

        downUrl = getIntent().getStringExtra("downUrl");
        // Fixed folder under the external storage root; onClick creates it before each download if
        // it is absent.
        filePath = Environment.getExternalStorageDirectory()+"/ahj/";
        fileName = getIntent().getStringExtra("fileName");
        custName = getIntent().getStringExtra("custName");
        tvFileName.setText(fileName);

        addListener();
    }

    public void addListener(){
        cvDownload.setOnClickListener(this);
        cvOpen.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == cvDownload.getId()) {
            // The folder is created before the request starts so the download has somewhere to
            // write; mkdirs also creates any missing parent folders.
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            HttpClient.downloadFile(this, downUrl, filePath,custName, new OnDownloadCallBack() {
                @Override
                public void success(File downloaded) {
                    file =downloaded;
                    tvProgress.setVisibility(View.GONE);
                    proBar.setVisibility(View.GONE);
                    cvDownload.setVisibility(View.GONE);
                    tvOver.setVisibility(View.VISIBLE);
                    cvOpen.setVisibility(View.VISIBLE);
                    // Tells the activity that started this one that the file is now on disk.
                    setResult(RESULT_OK);
                }

                @Override
                public void progress(Progress progress) {
                    // Only the first progress event finds the download card still visible, so the
                    // switch to the downloading layout happens once and later events just update
                    // the text and bar.
                    if (cvDownload.getVisibility() == View.VISIBLE) {
                        tvOver.setVisibility(View.GONE);
                        cvOpen.setVisibility(View.GONE);
                        cvDownload.setVisibility(View.GONE);
                        tvProgress.setVisibility(View.VISIBLE);
                        proBar.setVisibility(View.VISIBLE);
                    }
                    // Sizes are shown through byte2MB, e.g. 1,048,576 of 3,670,016 bytes reads as
                    // 1.0MB/3.5MB.
                    tvProgress.setText("正在下载...("+byte2MB(progress.currentSize)+"/"+byte2MB(progress.totalSize)+")");
                    // fraction runs from 0 to 1, so 0.42 becomes 42 on the bar's default 0–100
                    // scale.
                    proBar.setProgress((int) (progress.fraction*100));
                }

                @Override
                public void failed(String msg) {
                    // dir is the download directory made above, not a file; File.delete removes a
                    // directory only when it is empty.
                    dir.delete();
                    ToastUtils.showToast(DownLoadFileActivity.this, "下载失败，请稍后重试");
                    // Restores the idle layout so the user can tap download again.
                    cvDownload.setVisibility(View.VISIBLE);
                    tvProgress.setVisibility(View.GONE);
                    proBar.setVisibility(View.GONE);
                    tvOver.setVisibility(View.GONE);
                    cvOpen.setVisibility(View.GONE);
                }
            });
        }
        if (v.getId() == cvOpen.getId()) {
            Log.e("eeee", file.getAbsolutePath());
            FileUtils.openF(this, file);
        }
    }

    /**
     * Divides by 1,048,576 (2^20) and keeps one decimal, with at least one integer digit. For
     * example, 3,670,016 bytes gives "3.5MB" and 0 gives "0.0MB".
     */
    private String byte2MB(long bytes){
        DecimalFormat df = new DecimalFormat("##0.0");        //格式化小数
        StringBuffer sb = new StringBuffer();
        sb.append(df.format(bytes / (1048576.0)))               //返回的是String类型的
                .append("MB");
        return sb.toString();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
