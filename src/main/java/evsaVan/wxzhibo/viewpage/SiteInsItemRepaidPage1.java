/*
 * Builds the live-session detail page. initView inflates the layout, binds its views, sets up the
 * WebView, fills in the presenter name and description from the host activity's Intent, and then
 * starts a request for the viewer count. updataData later copies the title, agency, teacher
 * details, avatar and HTML content from the activity's wxZhiBoDetailBean. The status in that same
 * bean picks the wording for the count. Both steps run inside try blocks that swallow exceptions,
 * so a failure leaves the remaining views unfilled.
 */
package evsaVan.wxzhibo.viewpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import base.httputils.HttpCallBack;
import base.httputils.HttpClient;
import base.httputils.JSONUtils;

import com.evvilor.flutter_ahj_app.R;

import java.util.HashMap;
import java.util.Map;

import utils.GlideUtils;

import evsaVan.wxzhibo.ALiWXZhiBoActivity;
import evsaVan.wxzhibo.bean.ZaiXianRenShuBean;

/**
 * 功能:item 详情页面
 */

public class SiteInsItemRepaidPage1 extends BasePager {

    /**
     * Cast of ctx. It is used to read the launch Intent and the wxZhiBoDetailBean that the
     * activity holds.
     */
    private ALiWXZhiBoActivity aLiZhiBoActivity;
    private WebView webView;
    private AppCompatTextView xuexirenshu;
    private AppCompatTextView atcv_jieshao;
    private ImageView likeBtn;
    private AppCompatTextView actv_name;
    private ImageView iv_photo;
    private AppCompatTextView zhiboren;
    private AppCompatTextView actv_zhibo_number;
    private String beizhu="";
    private AppCompatTextView actv_name1;

    public SiteInsItemRepaidPage1(Activity ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    /**
     * 初始化item布局
     **/
    @Override
    public View initView() {

        // Inflated with no parent, so the view is returned unattached; ViewPageAdapter adds it to
        // the container.
        View view = View.inflate(ctx, R.layout.fragment_wx_content, null);
        // Precondition: the host Activity must be an ALiWXZhiBoActivity, because this cast sits
        // outside any try block.
        aLiZhiBoActivity = (ALiWXZhiBoActivity) ctx;
        intView(view);
        return view;
    }

    private void intView(View view) {

        // If any lookup below throws, every later field stays null. updataData's own try then
        // swallows the resulting NullPointerException.
        try {
            webView = view.findViewById(R.id.webview);
            xuexirenshu = view.findViewById(R.id.xuexirenshu);
            actv_name1 = view.findViewById(R.id.actv_name1);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.getSettings().setBlockNetworkImage(false);// 是否显示图片
            // Wide viewport together with overview mode lays the page out at its viewport width
            // and zooms it out to fit the screen.
            webView.getSettings().setUseWideViewPort(true);
            // 排版适应屏幕
            webView.getSettings().setLoadWithOverviewMode(true);
            // Text zoom is a percentage, so 200 doubles the text size.
            webView.getSettings().setTextZoom(200);// 设置字体大小
            // setMixedContentMode exists only from API 21, which is why the call is gated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //设置混合内容可见。（一般是https和http）
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            // 滑动页面上下切换
            webView.setOnTouchListener(new View.OnTouchListener() {
                // These fields belong to this listener instance and hold the point where the
                // current gesture went down.
                private float startx;
                private float starty;
                private float offsetx;
                private float offsety;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()){

                        case MotionEvent.ACTION_DOWN:
                            // The gesture is claimed on down, so the parent cannot take it before
                            // its direction is known.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            startx = event.getX();
                            starty = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            offsetx=Math.abs(event.getX()-startx);
                            offsety=Math.abs(event.getY()-starty);
                            // A move of 30 by 10 pixels counts as sideways, and the parent stays
                            // blocked. A move of 10 by 30, or of equal amounts, lets the parent
                            // intercept.
                            if(offsetx>offsety){
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }else {
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                    }
                    // Returning false leaves the WebView to handle the event itself, so scrolling
                    // and zoom keep working.
                    return false;
                }
            });

            actv_name = view.findViewById(R.id.actv_name);
            iv_photo = view.findViewById(R.id.iv_photo);
            zhiboren = view.findViewById(R.id.zhiboren);
            actv_zhibo_number = view.findViewById(R.id.actv_zhibo_number);
            atcv_jieshao = view.findViewById(R.id.atcv_jieshao);
            Intent intent = aLiZhiBoActivity.getIntent();
            // This shows the Intent's userName for now; updataData replaces it with the teacher's
            // real name once the detail bean exists.
            zhiboren.setText(intent.getStringExtra("userName"));
            getZXZBData();
            atcv_jieshao.setText(intent.getStringExtra("desc"));

        } catch (Exception e) {
        }

    }

    /**
     * 访问在线直播人数
     * */
    public void getZXZBData() {
        try {
            Map<String, Object> params = new HashMap<>();
            // Recast from ctx so the method does not rely on initView having set the field.
            aLiZhiBoActivity = (ALiWXZhiBoActivity) ctx;
            Intent intent = aLiZhiBoActivity.getIntent();
            params.put("liveId", intent.getStringExtra("zhiboID"));
            // Sends liveId in the body and passes the zhuJiangPerson extra as a separate argument;
            // the reply is parsed in onSuccess.
            HttpClient.postHttpAndHearder(aLiZhiBoActivity, "https://api.example/v1/live/view",intent.getStringExtra("zhuJiangPerson"),params,  new HttpCallBack() {
                @Override
                public void onSuccess(String result) {
                    ZaiXianRenShuBean zaiXianRenShuBean = JSONUtils.parserObject(result, ZaiXianRenShuBean.class);
                    //根据当前直播状态 设置人数
                    if (aLiZhiBoActivity!=null &&  aLiZhiBoActivity.wxZhiBoDetailBean != null && aLiZhiBoActivity.wxZhiBoDetailBean.getData() != null) {
                        if (xuexirenshu != null) {
                            if (aLiZhiBoActivity.wxZhiBoDetailBean.getData().getStatus() == 0) {
                                //未开始：预约x人
                                xuexirenshu.setText(zaiXianRenShuBean.getData().getCount_user() + "人已预约");
                            } else if (aLiZhiBoActivity.wxZhiBoDetailBean.getData().getStatus() == 1) {
                                //直播中：学习x人
                                xuexirenshu.setText(zaiXianRenShuBean.getData().getCount_user() + "人在学习");
                            } else if (aLiZhiBoActivity.wxZhiBoDetailBean.getData().getStatus() == 2) {
                                //已结束；
                                xuexirenshu.setText(zaiXianRenShuBean.getData().getCount_user() + "人已学习");
                            }else {
                                // Any status other than 0, 1 or 2 hides the counter.
                                xuexirenshu.setVisibility(View.GONE);
                            }

                        }
                    }
                }

                // Failures are ignored, so the counter keeps whatever text the layout gave it.
                @Override
                public void onError(String msg) {

                }
            });
        } catch (Exception e) {

        }

    }
    /**
     * 初始化item数据
     **/
    @Override
    public void initData() {
        // the detail may have come before the pager made this page: show what the activity holds
        updataData();
    }
    /**
     * 刷新数据
     **/
    @Override
    public void updataData() {

        try {
            // Nothing is filled until the activity holds a detail bean. A null getData() would
            // throw here, and the catch swallows it.
            if (aLiZhiBoActivity != null && aLiZhiBoActivity.wxZhiBoDetailBean != null) {
                // The agency line is only ever made visible here, never hidden, so it stays shown
                // from an earlier call with a name.
                if (!TextUtils.isEmpty(aLiZhiBoActivity.wxZhiBoDetailBean.getData().getAgent_name())){
                    actv_name1.setVisibility(View.VISIBLE);
                    actv_name1.setText("所属机构："+aLiZhiBoActivity.wxZhiBoDetailBean.getData().getAgent_name());
                }
                actv_name.setText(aLiZhiBoActivity.wxZhiBoDetailBean.getData().getTitle());

                actv_zhibo_number.setText(aLiZhiBoActivity.wxZhiBoDetailBean.getData().getTeacher_intro());

                // The avatar URL is built by putting the fixed image host in front of the path
                // returned by getTeacher_avatar().
                GlideUtils.loadImageViewSize(aLiZhiBoActivity, "https://img.example/"+aLiZhiBoActivity.wxZhiBoDetailBean.getData().getTeacher_avatar(), iv_photo);
                zhiboren.setText(aLiZhiBoActivity.wxZhiBoDetailBean.getData().getTeacher_truename());
                String content = aLiZhiBoActivity.wxZhiBoDetailBean.getData().getContent();
                // With a null base URL, relative links in the HTML cannot resolve against a
                // server.
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            }
        } catch (Exception e) {

        }
    }

    /**
     * No-op for this page.
     */
    @Override
    public void setPageData(int width, boolean b) {

    }
}
