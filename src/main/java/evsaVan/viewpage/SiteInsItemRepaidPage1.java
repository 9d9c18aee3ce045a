/*
 * Pager page that shows a live session's details. initView inflates the content layout and casts
 * the hosting Activity to ALiZhiBoActivity. It then fills the name, presenter and description
 * views from that Activity's launching Intent extras. The description extra is also rendered as
 * HTML in a WebView with JavaScript, pinch zoom and mixed content enabled. The data and update
 * callbacks do nothing.
 */
package evsaVan.viewpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvilor.flutter_ahj_app.R;

import java.util.Random;

import evsaVan.ALiZhiBoActivity;

public class SiteInsItemRepaidPage1 extends BasePager {
    private AppCompatTextView actv_name;
    private AppCompatTextView actv_zhibo_number;
    private AppCompatTextView zhiboren;
    private ImageView iv_photo;
    private AppCompatTextView atcv_jieshao;
    private String beizhu = "";
    private ImageView likeBtn;
    private WebView webView;
    private ALiZhiBoActivity aLiZhiBoActivity;

    @Override
    public void updataData() {

    }

    public SiteInsItemRepaidPage1(Activity ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    @Override
    public View initView() {
        View view = View.inflate(ctx, R.layout.fragment_content, null);
        // The cast throws ClassCastException when the page is hosted by any other Activity;
        // intView reads this field, so it must be set before intView runs.
        aLiZhiBoActivity=(ALiZhiBoActivity)ctx;
        intView(view);
        return view;
    }

    @Override
    public void initData() {
    }

    @Override
    public void setPageData(int tag, boolean isSupporLocationService) {
    }

    private void intView(View view) {
        webView = view.findViewById(R.id.webview);
        // 启用 JavaScript执行，默认是禁止的
        webView.getSettings().setJavaScriptEnabled(true);
        // 是否支持页面变焦
        webView.getSettings().setBuiltInZoomControls(true);
        //隐藏缩放按钮
        webView.getSettings().setDisplayZoomControls(false);
        //滚动条的样式
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //滚动条的样式
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // 设置默认文本编码名称
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        //不阻止加载网络图片
        webView.getSettings().setBlockNetworkImage(false);
        // setMixedContentMode exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        actv_name = view.findViewById(R.id.actv_name);
        iv_photo = view.findViewById(R.id.iv_photo);
        zhiboren = view.findViewById(R.id.zhiboren);
        actv_zhibo_number = view.findViewById(R.id.actv_zhibo_number);
        atcv_jieshao = view.findViewById(R.id.atcv_jieshao);

        Intent intent = aLiZhiBoActivity.getIntent();
        zhiboren.setText(intent.getStringExtra("userName"));
        actv_name.setText(intent.getStringExtra("name"));
        atcv_jieshao.setText(intent.getStringExtra("desc"));
        // With a null base URL the HTML loads as about:blank, so relative paths inside the
        // description have no site to resolve against.
        webView.loadDataWithBaseURL(null, intent.getStringExtra("desc"), "text/html", "UTF-8", null);

        Random random = new Random();
        // nextInt(100) returns 0 to 99, so the shown viewer count runs from 900 to 999.
        actv_zhibo_number.setText("在线观看人数：" + (900 + random.nextInt(100)) + "人");
    }
}
