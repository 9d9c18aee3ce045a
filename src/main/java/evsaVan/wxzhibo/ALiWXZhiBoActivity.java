/*
 * Plays a course stream with NELivePlayer on a SurfaceView under an info/chat pager, and handles
 * sharing to WeChat and paying for access. onCreate binds the views, creates the player and calls
 * getZhiboData. That method posts the live id and, based on the returned status, purchase flag and
 * price, either prepares one of three URLs for playback or shows a cover image with a buy or
 * reserve button. Paying runs in a chain: getPayData opens show2, a choice there sets playType,
 * and then getTypePayData, getPayData1 and getPayData2 run in turn before Alipay or the WeChat H5
 * page takes over; afterwards getZhiboData reloads. The activity shares livePlayer,
 * wxZhiBoDetailBean and the toggle flags across all these callbacks, and a 4-second timer keeps
 * the two pager pages refreshed.
 */
package evsaVan.wxzhibo;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import base.httputils.HttpCallBack;
import base.httputils.HttpClient;
import base.httputils.JSONUtils;

import com.evvilor.flutter_ahj_app.R;
import com.alipay.sdk.app.PayTask;
import com.netease.neliveplayer.sdk.NELivePlayer;
import com.netease.neliveplayer.sdk.model.NEAutoRetryConfig;
import com.netease.neliveplayer.sdk.model.NESDKConfig;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import payPakage.aliPayPing.QReaderAliPayResult;
import payPakage.wxH5Play.WXH5PlayActivity;

import utils.GlideUtils;

import evsaVan.wxzhibo.bean.PlayData1;
import evsaVan.wxzhibo.bean.PlayDataAl1;
import evsaVan.wxzhibo.bean.WxZhiBoDetailBean;
import evsaVan.wxzhibo.viewpage.BasePager;
import evsaVan.wxzhibo.viewpage.SiteInsItemRepaidPage1;
import evsaVan.wxzhibo.viewpage.SiteInsItemRepaidPage2;
import evsaVan.wxzhibo.viewpage.ViewPageAdapter;

/**
 * Nearly every entry point is wrapped in a catch-all block, so an exception ends that method
 * quietly and any steps after the failing call are skipped. In onCreate, for example, a failure
 * partway through leaves the later listeners unregistered. When changing a sequence, keep the
 * calls that must run ahead of the risky ones.
 */
public class ALiWXZhiBoActivity extends AppCompatActivity {


    private TextView btn_zhifu_text1;
    /**
     * Created in onCreate and replaced by the retry button after a release. It is set to null when
     * leaving through back or onDestroy. The seek bar, double-tap and play-state handlers call it
     * without a null check, so they depend on a live instance while the screen is visible.
     */
    NELivePlayer livePlayer;
    private SurfaceView sfv;
    private RelativeLayout rlyt;
    public String videoType;
    private LinearLayout llyt_show_model;
    /**
     * Play/pause toggle shared by double tap and the play-state button: true means the next press
     * pauses. It flips after every press, including presses that only open the pay dialog, so the
     * press after that is treated as a pause.
     */
    private boolean isPay = true;
    /**
     * Flipped by the rotate button and cleared by both back paths. changeScreenMode itself decides
     * the direction from the current orientation.
     */
    private boolean isLanue = false;
    /**
     * Whether the overlay (llyt_show_model, the back button and the play-state button) is shown. A
     * single tap flips it. The status-1 and status-2 load paths and every timer tick hide the
     * overlay and set it back to false.
     */
    private boolean isShowCaiDan = false;
    private AppCompatTextView actv_time;
    private RelativeLayout rlyt_zhibo;
    private ImageView iv_qiehuan;
    private ViewPager viewPager;
    private TextView tv_liaotian, tv_jieshao;
    private SiteInsItemRepaidPage2 siteInsItemRepaidPage2;
    private SiteInsItemRepaidPage1 siteInsItemRepaidPage1;
    private ReleaseAdapter adapter;
    private List<BasePager> basePagerList = new ArrayList<>();
    private RelativeLayout btn_zhifu;
    private TextView tv_zhib_title;
    private TextView tv_yugao_time;
    private TextView tv_yugao_time1;
    private ImageView iv_bg;
    private AppCompatSeekBar acsb;
    private TextView tv_yuanjia;
    private ImageView iv_play_state;
    /**
     * Holds null until the first detail response, then is replaced on every reload. The share
     * handler and the single-tap handler return early while it, or its data, is missing.
     */
    public WxZhiBoDetailBean wxZhiBoDetailBean;
    private RelativeLayout rlyt_play_state;
    private LinearLayout wx_tishi;
    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000), compared with the player duration in
     * isAutoAccurate.
     */
    private static final int ACCURATE = 5 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Keeps the display awake for the whole time the activity is in front, so playback is
            // not interrupted by screen timeout.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The SDK is initialised before create is called; the retry handler in inintListen
            // repeats the same init-then-create pair for each new player.
            NELivePlayer.init(this, new NESDKConfig());
            livePlayer = NELivePlayer.create();
            setContentView(R.layout.actiivty_wx_zhibo);
            wx_tishi = findViewById(R.id.wx_tishi);
            rlyt_zhibo = findViewById(R.id.rlyt_zhibo);
            viewPager = findViewById(R.id.view_page);
            // Loading indicator, hidden once the player is prepared, when a load falls back to the
            // cover image, and when the detail request fails.
            progress = findViewById(com.syvonix.mop.R.id.progress);
            btn_zhifu = findViewById(R.id.btn_zhifu);
            btn_zhifu_text1 = findViewById(R.id.btn_zhifu_text1);
            tv_yuanjia = findViewById(R.id.tv_yuanjia);
            // Strikes through the text later filled from getOriginalPrice, so it reads as a
            // crossed-out price beside the current price on the button.
            tv_yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            findViewById(R.id.rlyt_fenxiang).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing needs loaded detail data. The message is a web page carrying the
                    // item id and the title and is sent to a WeChat chat session. A fresh IWXAPI
                    // is created for each click from the app id string resource.
                    if (wxZhiBoDetailBean == null) return;
                    IWXAPI api = WXAPIFactory.createWXAPI(ALiWXZhiBoActivity.this, getString(R.string.wxAppid));
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = "http://share.example/#/?type=3&id=" + wxZhiBoDetailBean.getData().getId();
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = wxZhiBoDetailBean.getData().getTitle();
                    msg.description = "示例课堂";
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The transaction tag is "webpage" followed by the current millisecond clock,
                    // so two shares sent at different moments carry different tags.
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                }
            });
            tv_zhib_title = findViewById(R.id.tv_zhib_title);
            tv_yugao_time = findViewById(R.id.tv_yugao_time);
            tv_yugao_time1 = findViewById(R.id.tv_yugao_time1);
            iv_bg = findViewById(R.id.iv_bg);
            siteInsItemRepaidPage2 = new SiteInsItemRepaidPage2(this);
            siteInsItemRepaidPage1 = new SiteInsItemRepaidPage1(this);
            tv_liaotian = findViewById(R.id.tv_liaotian);
            tv_jieshao = findViewById(R.id.tv_jieshao);
            tv_liaotian.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Page 1 is only added to the pager when the status is 1, and only in that
                    // case is this tab made visible, so this click always has a second page to
                    // move to.
                    tv_liaotian.setTextColor(Color.parseColor("#0074FD"));
                    tv_jieshao.setTextColor(Color.parseColor("#333333"));
                    viewPager.setCurrentItem(1);
                }
            });
            tv_jieshao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_liaotian.setTextColor(Color.parseColor("#333333"));
                    tv_jieshao.setTextColor(Color.parseColor("#0074FD"));
                    viewPager.setCurrentItem(0);
                }
            });
            // Keeps the tab colours matched to the page when the user swipes instead of tapping a
            // tab: position 0 highlights tv_jieshao and any other position highlights tv_liaotian.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        tv_liaotian.setTextColor(Color.parseColor("#333333"));
                        tv_jieshao.setTextColor(Color.parseColor("#0074FD"));
                    } else {
                        tv_liaotian.setTextColor(Color.parseColor("#0074FD"));
                        tv_jieshao.setTextColor(Color.parseColor("#333333"));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            actv_time = findViewById(R.id.actv_time);
            findViewById(R.id.rlyt_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("ddddd", isLanue + "11111111111");
                    // In landscape, back first returns to portrait and keeps the screen open. In
                    // portrait it reports "FRESHDATA" through WXZhiBoPlugin.result, releases and
                    // drops the player, and finishes. isLanue is cleared in both cases.
                    if (!isScreenOriatationPortrait()) {
                        changeScreenMode(isLanue);
                    } else {
                        try {
                            WXZhiBoPlugin.result.success("FRESHDATA");
                            if (livePlayer != null) {
                                livePlayer.release();
                                livePlayer.stop();
                                livePlayer = null;
                            }
                            finish();
                        } catch (Exception e) {

                        }
                    }
                    isLanue = false;
                }
            });
            llyt_show_model = findViewById(R.id.llyt_show_model);
            videoType = getIntent().getStringExtra("videoType");
            iv_qiehuan = findViewById(R.id.iv_qiehuan);
            rlyt = findViewById(R.id.rlyt);
            // Caches the player container's portrait height before any rotation, so
            // updatePlayerViewMode can restore it after the landscape layout has set it to
            // MATCH_PARENT.
            hight = rlyt.getLayoutParams().height;
            acsb = findViewById(R.id.acsb);
            sfv = findViewById(R.id.sfv);
            rlyt_play_state = findViewById(R.id.rlyt_play_state);
            iv_play_state = findViewById(R.id.iv_play_state);
            basePagerList.add(siteInsItemRepaidPage1);
            // The touch listener routes taps on the player area to oneClick and doubleClick, so
            // one surface carries both overlay toggling and play/pause.
            rlyt.setOnTouchListener(new MyClickListener(new MyClickListener.MyClickCallBack() {
                @Override
                public void oneClick() {
                    // Single taps are ignored for status 0. While the cover image is showing, only
                    // the back button is revealed, because there is no playback for the overlay or
                    // play button to control.
                    if (llyt_show_model != null && wxZhiBoDetailBean != null && wxZhiBoDetailBean.getData() != null) {
                        if (wxZhiBoDetailBean.getData().getStatus() == 0) {
                            return;
                        }
                        if (isShowCaiDan) {
                            llyt_show_model.setVisibility(View.GONE);
                            findViewById(R.id.rlyt_back).setVisibility(View.GONE);
                            rlyt_play_state.setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.rlyt_back).setVisibility(View.VISIBLE);
                            if (iv_bg.getVisibility() == View.VISIBLE) {
                                llyt_show_model.setVisibility(View.GONE);
                                rlyt_play_state.setVisibility(View.GONE);
                            } else {
                                llyt_show_model.setVisibility(View.VISIBLE);
                                rlyt_play_state.setVisibility(View.VISIBLE);
                            }
                        }
                        isShowCaiDan = !isShowCaiDan;
                    }
                }

                @Override
                public void doubleClick() {
                    // When isPay is false, the action depends on the purchase flag and price: if
                    // bought, or if the price string is exactly "0.00", playback starts; otherwise
                    // the pay dialog opens. The price match is textual, so "0" or "0.0" counts as
                    // a paid item. A status outside 0–2 starts nothing, but isPay still flips.
                    if (isPay) {
                        iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_play);
                        livePlayer.pause();
                    } else {
                        if (wxZhiBoDetailBean.getData().getStatus() == 0) {
                            iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                            livePlayer.start();
                            if (wxZhiBoDetailBean.getData().getBuy_status() == 1) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                getPayData();
                            }
                        } else if (wxZhiBoDetailBean.getData().getStatus() == 1) {
                            if (wxZhiBoDetailBean.getData().getBuy_status() == 1) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                getPayData();
                            }
                        } else if (wxZhiBoDetailBean.getData().getStatus() == 2) {
                            if (wxZhiBoDetailBean.getData().getBuy_status() == 1) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                getPayData();
                            }
                        }
                    }
                    isPay = !isPay;
                }
            }));
            // Rotates the screen and flips isLanue. onConfigurationChanged then resizes the
            // container and the video for the new orientation.
            iv_qiehuan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeScreenMode(isLanue);
                    isLanue = !isLanue;
                    Log.e("ddddd", isLanue + "11111111111");
                }
            });
            // All playback set-up, including choosing the URL and showing the pay button, is
            // driven from the detail response rather than from onCreate.
            getZhiboData();
            rlyt_play_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same decision as the double-tap handler, reached through the visible
                    // play-state button: pause when playing, otherwise start or open the pay
                    // dialog depending on status, purchase flag and the exact "0.00" price.
                    if (isPay) {
                        iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_play);
                        livePlayer.pause();
                    } else {
                        if (wxZhiBoDetailBean.getData().getStatus() == 0) {
                            iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                            livePlayer.start();
                            if (wxZhiBoDetailBean.getData().getBuy_status() == 1) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                getPayData();
                            }
                        } else if (wxZhiBoDetailBean.getData().getStatus() == 1) {
                            if (wxZhiBoDetailBean.getData().getBuy_status() == 1) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                getPayData();
                            }
                        } else if (wxZhiBoDetailBean.getData().getStatus() == 2) {
                            if (wxZhiBoDetailBean.getData().getBuy_status() == 1) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                iv_play_state.setBackgroundResource(R.mipmap.alivc_playstate_pause);
                                livePlayer.start();
                            } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                getPayData();
                            }
                        }
                    }
                    isPay = !isPay;
                }
            });
            acsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks only when the finger lifts, not on every change. The bar's max is the
                    // player duration and its progress is the player position, so the progress
                    // value is already in the unit seekTo expects.
                    livePlayer.seekTo(seekBar.getProgress());
                }
            });
            sfv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The player can render only after the surface exists. Clearing the display on
                    // destroy keeps the player from drawing into a surface that is gone; the retry
                    // path attaches the holder again itself.
                    livePlayer.setDisplay(holder);

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.e("113131", "surfaceChanged2321321321");

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (livePlayer != null) {
                        livePlayer.setDisplay(null);
                    }
                }
            });
            // Listeners are attached to the player instance that exists now; any player created
            // later needs its own call to inintListen.
            inintListen();
        } catch (Exception e) {

        }
    }

    LinearLayout progress;

    private String buildTransaction(final String type) {
        // Prefixes the millisecond clock with the type, or uses the clock alone when the type is
        // null; for example "webpage" becomes "webpage" followed by the digits of
        // currentTimeMillis.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Scales the surface so the whole video fits inside its area while keeping its aspect ratio.
     * The divisor is the larger of the two size ratios. Example: a 1920×1080 video on a 1080×600
     * surface gives ratios 1.778 and 1.8, so the factor is 1.8 and the surface becomes
     * ceil(1066.67)=1067 by 600.
     */
    public void changeVideoSize() {
        // The sizes are captured only once, and mvideoHeight at zero means nothing has been
        // captured yet. Later calls, including the ones after rotation, reuse the first video,
        // surface and root measurements.
        if (mvideoHeight == 0) {
            mvideoWidth = livePlayer.getVideoWidth();
            mvideoHeight = livePlayer.getVideoHeight();
            surfaceWidth = sfv.getWidth();
            surfaceHeight = sfv.getHeight();
            View llyt_root = findViewById(R.id.llyt_root);
            rootWidth = llyt_root.getWidth();
            rootHeight = llyt_root.getHeight();
        }
        int videoWidth = mvideoWidth;
        int videoHeight = mvideoHeight;
        float factor = 0;
        if (isScreenOriatationPortrait()) {
            float widthRatio1 = (float) videoWidth / surfaceWidth;
            float heightRatio1 = (float) videoHeight / surfaceHeight;
            factor = widthRatio1 > heightRatio1 ? widthRatio1 : heightRatio1;
        } else {
            // in landscape the root view's width and height are swapped against the video
            float widthRatio2 = (float) videoWidth / rootHeight;
            float heightRatio2 = (float) videoHeight / rootWidth;
            factor = widthRatio2 > heightRatio2 ? widthRatio2 : heightRatio2;
        }
        // ceil rounds up so rounding never leaves the surface a pixel short of the fitted size.
        // Gravity CENTER then places the surface in the middle of its LinearLayout parent.
        int width = (int) Math.ceil(videoWidth / factor);
        int height = (int) Math.ceil(videoHeight / factor);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        sfv.setLayoutParams(layoutParams);
    }

    /**
     * Measurements cached by the first changeVideoSize call; the root sizes are the ones the
     * landscape branch reads in swapped order.
     */
    int mvideoHeight, mvideoWidth, surfaceWidth, surfaceHeight, rootWidth, rootHeight;



    /**
     * Wires the current livePlayer's callbacks to the views. It must run once for each new player
     * instance, which is why the retry handler calls it again after creating one.
     */
    private void inintListen() {
        livePlayer.setOnVideoSizeChangedListener(new NELivePlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(NELivePlayer mp, int width, int height, int sarDen, int sarNum) {
                changeVideoSize();
            }
        });
        // After a release, the retry button (tv_chongshi) gets a handler that initialises and
        // creates a fresh player, attaches the existing surface holder, re-registers these
        // listeners and reloads the details, which prepares the new player again.
        livePlayer.setOnReleasedListener(new NELivePlayer.OnReleasedListener() {
            @Override
            public void onReleased(NELivePlayer mp) {
                findViewById(R.id.tv_chongshi).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NELivePlayer.init(ALiWXZhiBoActivity.this, new NESDKConfig());
                        livePlayer = NELivePlayer.create();
                        livePlayer.setDisplay(sfv.getHolder());
                        inintListen();
                        getZhiboData();
                    }
                });
            }
        });
        // When preparation completes, the network tip, the loading indicator and the play button
        // are hidden. The seek bar max is set to the duration, cast from long to int.
        livePlayer.setOnPreparedListener(new NELivePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(NELivePlayer mp) {
                if (progress != null) {
                    wx_tishi.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    rlyt_play_state.setVisibility(View.GONE);
                }
                acsb.setMax((int) livePlayer.getDuration());
            }
        });
        // For three specific error codes, the network tip and a toast are shown and the player is
        // released, after which the release listener arms the retry button. Other codes are only
        // logged. Returning false leaves the error unhandled here.
        livePlayer.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer mp, int what, int extra) {
                Log.e("113133", "" + what);
                if (what == -1001 || what == -1002 || what == -6001) {
                    wx_tishi.setVisibility(View.VISIBLE);
                    rlyt_play_state.setVisibility(View.GONE);
                    livePlayer.release();
                    Toast.makeText(ALiWXZhiBoActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        // Once a seek lands, the bar and the "position/duration" text move to the new position, so
        // they do not wait for the next one-second tick.
        livePlayer.setOnSeekCompleteListener(new NELivePlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(NELivePlayer mp) {
                if (acsb != null) {
                    acsb.setProgress((int) mp.getCurrentPosition());
                }
                if (livePlayer != null) {
                    actv_time.setText(DateTimeUtils.formatMs(mp.getCurrentPosition()) + "/" + DateTimeUtils.formatMs(livePlayer.getDuration()));
                }
            }
        });
        // Asks for a timestamp callback every 1000 ms, which drives the regular progress and time
        // refresh in the listener below.
        livePlayer.setOnCurrentSyncTimestampListener(1000L, mOnCurrentSyncTimestampListener);
        livePlayer.setOnInfoListener(new NELivePlayer.OnInfoListener() {
            @Override
            public boolean onInfo(NELivePlayer mp, int what, int extra) {
                return false;
            }
        });
    }

    private NELivePlayer.OnCurrentSyncTimestampListener mOnCurrentSyncTimestampListener = new NELivePlayer.OnCurrentSyncTimestampListener() {

        @Override
        public void onCurrentSyncTimestamp(long timestamp) {
            // The update is posted to the UI thread before it touches the seek bar and the text
            // view. The null checks cover ticks that arrive after the player has been released and
            // set to null.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("sss::", "::" + timestamp);
                    if (acsb != null && livePlayer != null) {
                        acsb.setProgress((int) livePlayer.getCurrentPosition());
                    }
                    if (livePlayer != null) {
                        actv_time.setText(DateTimeUtils.formatMs(livePlayer.getCurrentPosition()) + "/" + DateTimeUtils.formatMs(livePlayer.getDuration()));
                    }
                }
            });
        }
    };
    /**
     * Payment channel chosen in the show2 dialog, either "wx" or "aliapp". getPayData2 reads it
     * twice: once for the request parameter, and again when the response arrives, to decide how to
     * parse it.
     */
    String playType = "wx";
    BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // 获得网络连接服务
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connManager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    info.getType(); //当前使用的网络类型:0数据，1wifi
                }
            }
        }
    };

    /**
     * Subscribes netReceiver to the ethernet, connectivity and Wi-Fi change actions; onDestroy
     * unregisters it and tolerates the case where it was never registered.
     */
    private void initReceiver() {
        //创建接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        intentFilter.addAction("android.net.ethernet.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        //注册接收器
        registerReceiver(netReceiver, intentFilter);
    }

    private void getZhiboData() {
        try {
            Map<String, Object> params = new HashMap<>();
            // The live id and the value passed as the header argument both come from intent extras
            // ("zhiboID" and "zhuJiangPerson"), and every request in this class reuses that same
            // pair.
            params.put("liveId", getIntent().getStringExtra("zhiboID"));
            HttpClient.postHttpAndHearder(this, "https://api.example/v1/live/detail", getIntent().getStringExtra("zhuJiangPerson"), params, new HttpCallBack() {
                @Override
                public void onSuccess(String data) {
                    wxZhiBoDetailBean = JSONUtils.parserObject(data, WxZhiBoDetailBean.class);
                    // A response that fails to parse, or that lacks the data object, shows a toast
                    // and leaves the previous screen state and detail object unchanged.
                    if (wxZhiBoDetailBean == null || wxZhiBoDetailBean.getData() == null) {
                        Toast.makeText(ALiWXZhiBoActivity.this, "获取直播数据失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Status 1 hides the time text and seek bar and shows the chat tab. The
                    // contains check adds the second page only once, so repeated reloads never
                    // duplicate it in basePagerList.
                    if (wxZhiBoDetailBean.getData().getStatus() != 1) {
                        actv_time.setVisibility(View.VISIBLE);
                        acsb.setVisibility(View.VISIBLE);
                        tv_liaotian.setVisibility(View.GONE);
                    } else {
                        actv_time.setVisibility(View.GONE);
                        acsb.setVisibility(View.GONE);
                        tv_liaotian.setVisibility(View.VISIBLE);
                        if (!basePagerList.contains(siteInsItemRepaidPage2)) {
                            basePagerList.add(siteInsItemRepaidPage2);
                        }
                    }
                    // A new adapter is built on every reload, so the pager rebuilds its pages from
                    // basePagerList, which holds one page or two depending on the status.
                    adapter = new ReleaseAdapter(ALiWXZhiBoActivity.this);
                    adapter.againList(basePagerList);
                    viewPager.setAdapter(adapter);
                    siteInsItemRepaidPage1.updataData();

                    // Hides the preview texts, the cover and the surface before branching, so each
                    // status branch only has to show the views it needs.
                    tv_yugao_time.setVisibility(View.GONE);
                    iv_bg.setVisibility(View.GONE);
                    sfv.setVisibility(View.GONE);
                    tv_yugao_time1.setVisibility(View.GONE);

                    siteInsItemRepaidPage1.getZXZBData();
                    // Status 0: shows "预告" with the begin time. With no video_url it shows only
                    // the cover; otherwise it prepares video_url with autoplay. The button reads
                    // "已预约" when already applied; otherwise it reads "预约", followed by the price
                    // when the price is not "0.00".
                    if (wxZhiBoDetailBean.getData().getStatus() == 0) {
                        tv_yugao_time.setVisibility(View.VISIBLE);
                        tv_yugao_time1.setVisibility(View.VISIBLE);
                        try {
                            tv_yugao_time1.setText("" + wxZhiBoDetailBean.getData().getBegin_time());
                            tv_yugao_time.setText("预告");
                        } catch (Exception e) {

                        }
                        if (TextUtils.isEmpty(wxZhiBoDetailBean.getData().getVideo_url())) {
                            progress.setVisibility(View.GONE);
                            iv_bg.setVisibility(View.VISIBLE);
                            iv_qiehuan.setVisibility(View.GONE);
                            sfv.setVisibility(View.GONE);
                            GlideUtils.loadImageView(ALiWXZhiBoActivity.this, "https://img.example/" + wxZhiBoDetailBean.getData().getCover(), iv_bg);
                        } else {
                            sfv.setVisibility(View.VISIBLE);
                            livePlayer.setShouldAutoplay(true);
                            try {
                                // Auto-retry allows 3 attempts, with delays of 100, 500 and 1000
                                // ms taken from delayArray and 1000 ms as the default delay. The
                                // same settings are used for all three URL kinds.
                                AutoRetryConfig config = new AutoRetryConfig();
                                config.count = 3;
                                config.delayDefault = 1000L;
                                config.delayArray = new long[]{100L, 500L, 1000L};
                                config.retryListener = new NEAutoRetryConfig.OnRetryListener() {
                                    @Override
                                    public void onRetry(int retryId, int currCount) {
                                    }
                                };
                                livePlayer.setAutoRetryConfig(config);
                                livePlayer.setDataSource(wxZhiBoDetailBean.getData().getVideo_url());
                                livePlayer.prepareAsync();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (wxZhiBoDetailBean.getData().getApply_status() == 1) {
                            btn_zhifu_text1.setText("已预约");
                        } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                            btn_zhifu_text1.setText("预约");
                            if (!TextUtils.isEmpty(wxZhiBoDetailBean.getData().getOriginalPrice()))
                                tv_yuanjia.setText(wxZhiBoDetailBean.getData().getOriginalPrice());
                        } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                            btn_zhifu_text1.setText("预约  ￥" + wxZhiBoDetailBean.getData().getPrice());
                            if (!TextUtils.isEmpty(wxZhiBoDetailBean.getData().getOriginalPrice()))
                                tv_yuanjia.setText(wxZhiBoDetailBean.getData().getOriginalPrice());
                        }
                    } else if (wxZhiBoDetailBean.getData().getStatus() == 1) {
                        // Status 1: hides the overlay, starts the 4-second refresh timer and
                        // prepares the pull URL. If the item is neither bought nor free, the
                        // surface is hidden, the cover is shown and the button reads "购买 ￥"
                        // followed by the price.
                        sfv.setVisibility(View.VISIBLE);
                        livePlayer.setShouldAutoplay(true);
                        try {
                            isShowCaiDan = false;
                            llyt_show_model.setVisibility(View.GONE);
                            findViewById(R.id.rlyt_back).setVisibility(View.GONE);
                            rlyt_play_state.setVisibility(View.GONE);
                            LoginTimeAccount();
                            AutoRetryConfig config = new AutoRetryConfig();
                            config.count = 3;
                            config.delayDefault = 1000L;
                            config.delayArray = new long[]{100L, 500L, 1000L};
                            config.retryListener = new NEAutoRetryConfig.OnRetryListener() {
                                @Override
                                public void onRetry(int retryId, int currCount) {

                                }
                            };
                            livePlayer.setAutoRetryConfig(config);
                            livePlayer.setDataSource(wxZhiBoDetailBean.getData().getPull_url());
                            livePlayer.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Bought shows "已购买". A free item hides the button. Any other price shows
                        // the buy label, the crossed-out original price if present, and the cover
                        // in place of the surface.
                        if (wxZhiBoDetailBean.getData().getBuy_status() == 1) {
                            livePlayer.setShouldAutoplay(true);
                            btn_zhifu_text1.setText("已购买");
                        } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                            livePlayer.setShouldAutoplay(true);
                            btn_zhifu.setVisibility(View.GONE);
                        } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                            btn_zhifu_text1.setText("购买 ￥" + wxZhiBoDetailBean.getData().getPrice());
                            if (!TextUtils.isEmpty(wxZhiBoDetailBean.getData().getOriginalPrice()))
                                tv_yuanjia.setText(wxZhiBoDetailBean.getData().getOriginalPrice());
                            iv_bg.setVisibility(View.VISIBLE);
                            iv_qiehuan.setVisibility(View.GONE);
                            sfv.setVisibility(View.GONE);
                            progress.setVisibility(View.GONE);
                            tv_yugao_time.setText("");
                            GlideUtils.loadImageView(ALiWXZhiBoActivity.this, "https://img.example/" + wxZhiBoDetailBean.getData().getCover(), iv_bg);

                        }
                    } else if (wxZhiBoDetailBean.getData().getStatus() == 2) {
                        // Status 2: with no record URL, it shows the cover, hides the buy button
                        // and toasts "该直播已结束". It then returns before the pay-button listener
                        // below is attached, which is harmless because the button is hidden.
                        sfv.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(wxZhiBoDetailBean.getData().getRecord_url())) {
                            rlyt_zhibo.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            iv_bg.setVisibility(View.VISIBLE);
                            iv_qiehuan.setVisibility(View.GONE);
                            sfv.setVisibility(View.GONE);
                            btn_zhifu.setVisibility(View.GONE);
                            GlideUtils.loadImageView(ALiWXZhiBoActivity.this, "https://img.example/" + wxZhiBoDetailBean.getData().getCover(), iv_bg);
                            Toast.makeText(ALiWXZhiBoActivity.this, "该直播已结束", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // With a record URL, it starts the refresh timer and prepares that URL
                            // the same way as the status-1 path. The purchase and price rules
                            // after this also match the status-1 labels and cover handling.
                            if (livePlayer != null) {
                                try {
                                    isShowCaiDan = false;
                                    llyt_show_model.setVisibility(View.GONE);
                                    findViewById(R.id.rlyt_back).setVisibility(View.GONE);
                                    rlyt_play_state.setVisibility(View.GONE);
                                    LoginTimeAccount();
                                    livePlayer.setShouldAutoplay(true);
                                    AutoRetryConfig config = new AutoRetryConfig();
                                    config.count = 3;
                                    config.delayDefault = 1000L;
                                    config.delayArray = new long[]{100L, 500L, 1000L};
                                    config.retryListener = new NEAutoRetryConfig.OnRetryListener() {
                                        @Override
                                        public void onRetry(int retryId, int currCount) {

                                        }
                                    };
                                    livePlayer.setAutoRetryConfig(config);
                                    livePlayer.setDataSource(wxZhiBoDetailBean.getData().getRecord_url());
                                    livePlayer.prepareAsync();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (wxZhiBoDetailBean.getData().getBuy_status() == 1) {
                                btn_zhifu_text1.setText("已购买");
                                livePlayer.setShouldAutoplay(true);
                            } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                livePlayer.setShouldAutoplay(true);
                                btn_zhifu.setVisibility(View.GONE);
                            } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                btn_zhifu_text1.setText("购买 ￥" + wxZhiBoDetailBean.getData().getPrice());
                                if (!TextUtils.isEmpty(wxZhiBoDetailBean.getData().getOriginalPrice()))
                                    tv_yuanjia.setText(wxZhiBoDetailBean.getData().getOriginalPrice());
                                iv_bg.setVisibility(View.VISIBLE);
                                iv_qiehuan.setVisibility(View.GONE);
                                sfv.setVisibility(View.GONE);
                                progress.setVisibility(View.GONE);
                                GlideUtils.loadImageView(ALiWXZhiBoActivity.this, "https://img.example/" + wxZhiBoDetailBean.getData().getCover(), iv_bg);
                            }
                        }
                    }

                    // The handler is re-attached on every successful load. Status 0 and free:
                    // posts the apply request, then reloads so the label becomes "已预约". Status 0
                    // and paid: opens the pay dialog. Status 1 or 2: only a paid, unbought item
                    // opens the dialog; bought or free items do nothing.
                    btn_zhifu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (wxZhiBoDetailBean.getData().getStatus() == 0) {
                                if (wxZhiBoDetailBean.getData().getBuy_status() != 1) {
                                    if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                        Map<String, Object> params = new HashMap<>();
                                        params.put("liveId", getIntent().getStringExtra("zhiboID"));
                                        HttpClient.postHttpAndHearder(ALiWXZhiBoActivity.this, "https://api.example/v1/live/apply", getIntent().getStringExtra("zhuJiangPerson"), params, new HttpCallBack() {
                                            @Override
                                            public void onSuccess(String data) {
                                                getZhiboData();
                                            }

                                            @Override
                                            public void onError(String errStr) {
                                            }
                                        });
                                    } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                        getPayData();
                                    }
                                }
                            } else if (wxZhiBoDetailBean.getData().getStatus() == 1) {
                                if (wxZhiBoDetailBean.getData().getBuy_status() == 1) {

                                } else if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {

                                } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                    if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                        getPayData();
                                    }
                                }
                            } else if (wxZhiBoDetailBean.getData().getStatus() == 2) {
                                if (wxZhiBoDetailBean.getData().getBuy_status() != 1) {
                                    if (wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {

                                    } else if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                        if (!wxZhiBoDetailBean.getData().getPrice().equals("0.00")) {
                                            getPayData();
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(String errStr) {
                    // On failure, only the loading indicator is hidden and a toast is shown; the
                    // player is not prepared and the views keep their earlier state.
                    progress.setVisibility(View.GONE);
                    Toast.makeText(ALiWXZhiBoActivity.this, "获取直播数据失败", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {

        }
    }

    public void getPayData() {
        try {
            // Entry point for every buy path; it only opens the channel dialog, and the network
            // chain starts from the dialog's clicks.
            show2();

        } catch (Exception e) {

        }
    }

    /**
     * First step of the chain: posts the item id with type "3". The order_no from the reply feeds
     * getPayData1; a failed request ends the chain silently.
     */
    public void getTypePayData() {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("itemId", getIntent().getStringExtra("zhiboID"));
            params.put("type", "3");
            HttpClient.postHttpAndHearder(this, "https://api.example/v1/pay/check", getIntent().getStringExtra("zhuJiangPerson"), params, new HttpCallBack() {
                @Override
                public void onSuccess(String data) {
                    PlayData1 playData = JSONUtils.parserObject(data, PlayData1.class);
                    getPayData1(playData.getData().getOrder_no());
                }

                @Override
                public void onError(String errStr) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Bottom sheet with a WeChat option and an Alipay option. Each option records playType before
     * it starts the chain, because getPayData2 reads that field, and then dismisses the sheet.
     */
    private void show2() {
        final Dialog bottomDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content_circle, null);
        View llyt_weixin = contentView.findViewById(R.id.llyt_weixin);
        llyt_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playType = "wx";
                getTypePayData();
                bottomDialog.dismiss();
            }
        });
        View llyt_zfb = contentView.findViewById(R.id.llyt_zfb);
        llyt_zfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playType = "aliapp";
                getTypePayData();
                bottomDialog.dismiss();
            }
        });
        bottomDialog.setContentView(contentView);
        // setContentView comes first because the inflated view only gets layout params once it is
        // placed in the dialog. Width is the screen width minus 16 dp: at 1080 px and density 3
        // that is 1080−48=1032 px, with a 24 px bottom margin.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - dp2px(16f);
        layoutParams.bottomMargin = dp2px(8f);
        contentView.setLayoutParams(layoutParams);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog);
        bottomDialog.show();
    }

    private int dp2px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 8 dp at density
        // 2.75 is 22.0, and 22.5 truncates to 22; 16 dp at 1.5 gives 24.5, which truncates to 24.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Second step: posts the order number together with the item id and type "3". The order number
     * returned (getOrdeNo) is passed to getPayData2.
     */
    public void getPayData1(String orderNo) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("orderNo", orderNo);
            params.put("itemId", getIntent().getStringExtra("zhiboID"));
            params.put("type", "3");
            HttpClient.postHttpAndHearder(this, "https://api.example/v1/pay/create", getIntent().getStringExtra("zhuJiangPerson"), params, new HttpCallBack() {
                @Override
                public void onSuccess(String data) {
                    PlayData1 playData = JSONUtils.parserObject(data, PlayData1.class);
                    getPayData2(playData.getData().getOrdeNo());
                }

                @Override
                public void onError(String errStr) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Last step: sends the order, the device "Android" and playType. For "aliapp" the reply's data
     * string goes to startAliPay. Any other value opens the mweb_url in WXH5PlayActivity with
     * request code 102, and onActivityResult reloads the details after that.
     */
    public void getPayData2(String orderNo) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("orderNo", orderNo);
            params.put("itemId", getIntent().getStringExtra("zhiboID"));
            params.put("device", "Android");
            params.put("payment", playType);//wx  aliapp
            Log.e("Exception", params.toString());
            HttpClient.postHttpAndHearder(this, "https://api.example/v1/pay/payment", getIntent().getStringExtra("zhuJiangPerson"), params, new HttpCallBack() {
                @Override
                public void onSuccess(String data) {
                    if ("aliapp".equals(playType)) {
                        PlayDataAl1 playDataAl = JSONUtils.parserObject(data, PlayDataAl1.class);
                        startAliPay(playDataAl.getData());
                    } else {
                        PlayData1 playData = JSONUtils.parserObject(data, PlayData1.class);
                        Intent intent = new Intent(ALiWXZhiBoActivity.this, WXH5PlayActivity.class);
                        intent.putExtra("payUrl", playData.getData().getMweb_url());
                        startActivityForResult(intent, 102);
                    }
                }

                @Override
                public void onError(String errStr) {
                    Log.e("dadaplayType", "2222222222ggg22222444");
                }
            });
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());

        }
    }


    /**
     * An empty order string returns without doing anything. PayTask.pay blocks until the Alipay
     * flow ends, so it runs on a new thread, and the result is handled back on the UI thread.
     */
    public void startAliPay(final String alipayinfo) {
        Log.e("dada", "222222222222");
        if (TextUtils.isEmpty(alipayinfo)) {
            return;
        }
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e("dada", "12131313");
                PayTask alipay = new PayTask(ALiWXZhiBoActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(alipayinfo, true);
                Log.e("dada", "" + result);
                final QReaderAliPayResult aliPayResult = new QReaderAliPayResult(result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String resultStatus = aliPayResult.getResultStatus();
                        Log.e("dadaresultStatus", "" + resultStatus);
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            getZhiboData();
                        } else if (TextUtils.equals(resultStatus, "8000")) {

                            getZhiboData();
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            Toast.makeText(ALiWXZhiBoActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ALiWXZhiBoActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Pager adapter that builds each page from basePagerList. After notifyDataSetChanged, it
     * answers POSITION_NONE for as many getItemPosition calls as there are pages, which makes
     * ViewPager destroy and re-create them. With 2 pages, the first two queries return
     * POSITION_NONE and later ones fall back to the default.
     */
    private class ReleaseAdapter extends ViewPageAdapter<String> {
        private int mChildCount = 0;

        public ReleaseAdapter(Context context) {
            super(context);
        }

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page builds its view and then loads its data. The view itself is returned as
            // the page key, and it is added to the container before returning.
            BasePager basePager = basePagerList.get(position);
            View view = basePager.initView();
            basePager.initData();
            container.addView(view);
            return view;
        }
    }

    public void setZhiBoNumber(String number) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 is the WeChat H5 payment request. The details are reloaded whatever the result code,
        // so the purchase state shown always comes from the server.
        if (requestCode == 102) {
            try {
                getZhiboData();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Timer and its single periodic task; LoginTimeAccount replaces the task and cancelTimeAccount
     * ends both.
     */
    Timer mTimer;
    TimerTask mTask;

    /**
     * Starts a refresh every 4000 ms, the first one 4000 ms after the call. The previous task is
     * cancelled first, so repeated loads never stack several tasks. Each tick hides the overlay on
     * the UI thread and reloads both pager pages' data.
     */
    public void LoginTimeAccount() {
        try {
            if (mTimer == null) mTimer = new Timer();
            if (mTimer != null) {
                if (mTask != null)
                    mTask.cancel();
            }
            mTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isShowCaiDan) {
                                llyt_show_model.setVisibility(View.GONE);
                                findViewById(R.id.rlyt_back).setVisibility(View.GONE);
                                rlyt_play_state.setVisibility(View.GONE);
                            }
                            isShowCaiDan = false;
                            if (siteInsItemRepaidPage1 != null) {
                                siteInsItemRepaidPage1.getZXZBData();
                            }
                            if (siteInsItemRepaidPage2 != null) {
                                siteInsItemRepaidPage2.getData();
                            }
                        }
                    });
                }
            };
            mTimer.schedule(mTask, 4000, 4000);
        } catch (Exception e) {

        }
    }

    public void cancelTimeAccount() {
        try {
            if (mTimer != null) {
                // A cancelled Timer cannot schedule again. Nulling it makes the next
                // LoginTimeAccount create a new one instead of reusing the dead one.
                mTask.cancel();
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception e) {
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key mirrors the on-screen back button: landscape rotates to portrait,
        // while portrait reports "FRESHDATA", releases the player and finishes. Returning true
        // consumes the key, so the default back handling only runs if this block throws.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (!isScreenOriatationPortrait()) {
                    changeScreenMode(isLanue);
                    isLanue = false;
                } else {
                    try {
                        WXZhiBoPlugin.result.success("FRESHDATA");
                        if (livePlayer != null) {
                            livePlayer.release();
                            livePlayer.stop();
                            livePlayer = null;
                        }
                        finish();
                    } catch (Exception e) {

                    }
                    isLanue = false;
                }
                return true;
            } catch (Exception e) {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The container layout is updated first, then the video is fitted into it for the new
        // orientation.
        updatePlayerViewMode();
        changeVideoSize();
    }

    /**
     * Portrait clears fullscreen, shows the system UI and restores the cached height at full
     * width. Landscape makes the container fill both dimensions. Orientations other than these two
     * leave the layout unchanged.
     */
    private void updatePlayerViewMode() {
        try {
            if (rlyt != null) {
                int orientation = this.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    this.rlyt.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlyt.getLayoutParams();
                    lp.height = hight;
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlyt.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        } catch (Exception e) {

        }
    }

    private void isAutoAccurate(final int position) {
        try {
            // Compares the current duration with ACCURATE (300000 ms) before seeking to the given
            // position; any exception from the seek is swallowed.
            if (getDuration() <= ACCURATE) {
                livePlayer.seekTo(position);
            } else {
                livePlayer.seekTo(position);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Portrait height of the player container, read once in onCreate and restored in
     * updatePlayerViewMode.
     */
    private int hight;

    public int getDuration() {
        // Returns 0 when there is no player or the call throws. Otherwise it returns the player
        // duration cast from long to int.
        int duration = 0;
        try {
            if (livePlayer != null) {
                duration = (int) livePlayer.getDuration();
            }
        } catch (Exception e) {

        }
        return duration;
    }

    public void seekTo(final int position) {
        // A no-op without a player. Otherwise it seeks and then calls start, so seeking also
        // resumes playback.
        if (livePlayer == null)
            return;
        realySeekToFunction(position);
    }

    private void realySeekToFunction(final int position) {
        try {
            isAutoAccurate(position);
            livePlayer.start();
        } catch (Exception e) {

        }
    }

    /**
     * 判断是否是竖屏
     */
    public boolean isScreenOriatationPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void changeScreenMode(boolean isLandscape) {
        // Clears focus on siteInsItemRepaidPage2 before rotating. The requested orientation is the
        // opposite of the current one, and fullscreen is added in both directions;
        // updatePlayerViewMode clears it again once the screen is back in portrait.
        siteInsItemRepaidPage2.setLoseFouce();
        if (!isScreenOriatationPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Resumes the player when the activity returns to the front; after the back paths have
            // set the player to null, nothing happens here.
            if (livePlayer != null) {
                livePlayer.start();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pauses the stream while the activity is in the background; onResume starts it again.
            if (livePlayer != null) {
                livePlayer.pause();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // the receiver may never have been registered, which must not skip the cleanup below
            try {
                if (netReceiver != null) {
                    unregisterReceiver(netReceiver);
                    netReceiver = null;
                }
            } catch (Exception e) {
            }
            // Reports "FRESHDATA", releases the player and refreshes siteInsItemRepaidPage2. It
            // then stops the 4-second timer, whose task would otherwise keep touching this
            // activity's views.
            WXZhiBoPlugin.result.success("FRESHDATA");
            if (livePlayer != null) {
                livePlayer.release();
                livePlayer.stop();
                livePlayer = null;
            }
            siteInsItemRepaidPage2.updataData();
            cancelTimeAccount();
        } catch (Exception e) {

        }
    }
}
