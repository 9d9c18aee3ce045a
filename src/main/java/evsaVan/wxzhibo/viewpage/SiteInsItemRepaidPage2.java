/*
 * Builds the live chat page. initView inflates the layout, captures the live id and Intent, binds
 * a RecyclerView to an adapter over list, and wires up the send button. Sending posts the trimmed
 * text with the live id and the zhuJiangPerson token. A successful send reloads the whole chat
 * through getData, which replaces the adapter rows and scrolls to the newest one. updataData only
 * closes and drops the WebSocket client held in client. Exceptions inside the try blocks are
 * swallowed.
 */
package evsaVan.wxzhibo.viewpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.CommonAdapter;
import base.base.ViewHolder;
import base.httputils.HttpCallBack;
import base.httputils.HttpClient;
import base.httputils.JSONUtils;

import com.evvilor.flutter_ahj_app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import evsaVan.wxzhibo.ALiWXZhiBoActivity;
import evsaVan.wxzhibo.bean.MessageDataBean;
import evsaVan.wxzhibo.scoket.JWebSocketClient;

/**
 * 功能:item 聊天消息
 */

public class SiteInsItemRepaidPage2 extends BasePager {


    /**
     * 在线交流
     */
    private ALiWXZhiBoActivity aLiZhiBoActivity;
    private AppCompatEditText aet_send;
    private AppCompatButton actv_send;
    private RecyclerView rv;
    private AppCompatTextView actv_zhibo_number;
    private AppCompatTextView zhiboren;
    private ImageView iv_photo;
    private String userName;
    private String userID;
    private String baseUrl;
    private String ownNickName;
    private Intent intent;
    private String id;
    /**
     * Backed by list. Instance initializers run before the constructor body, so list is already
     * non-null when the adapter is built.
     */
    private CommonAdapter<MessageDataBean.Data> adapter;
    public SiteInsItemRepaidPage2(Activity ctx) {
        super(ctx);
        this.ctx = ctx;
    }
    /**
     * 初始化item布局
     **/
    @Override
    public View initView() {
        View view = View.inflate(ctx, R.layout.fragment_wx_message, null);
        try {
            aLiZhiBoActivity = (ALiWXZhiBoActivity) ctx;
            // id and intent are captured once here. getData and the send handler read them, so
            // initView must run before either.
            id = aLiZhiBoActivity.getIntent().getStringExtra("zhiboID");
            intent = aLiZhiBoActivity.getIntent();
            intView(view);
        } catch (Exception e) {

        }

        return view;
    }

    /**
     * 隐藏软键盘
     */
    protected void hideInput() {
        InputMethodManager imm = null;
        // Both checks compare against API 3 and so always agree; imm is only used under the same
        // condition it was fetched under.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        // peekDecorView returns null while the window has no decor view, and then the keyboard is
        // left as it is.
        View v = ctx.getWindow().peekDecorView();
        if (null != v && Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * 初始化控件
     **/
    private void intView(View view) {

        try {

            // This RecyclerView id is taken from the com.syvonix.mop R class, not from this
            // app's R.
            rv = view.findViewById(com.syvonix.mop.R.id.rv);
            rv.setLayoutManager(new LinearLayoutManager(ctx));
            actv_send = view.findViewById(R.id.actv_send);
            iv_photo = view.findViewById(R.id.iv_photo);

            aet_send = view.findViewById(R.id.aet_send);
            zhiboren = view.findViewById(R.id.zhiboren);
            actv_zhibo_number = view.findViewById(R.id.actv_zhibo_number);
            // Comparing the constant to the field means a null videoType simply shows the count.
            if ("2".equals(aLiZhiBoActivity.videoType)) {
                actv_zhibo_number.setVisibility(View.GONE);
            } else {
                actv_zhibo_number.setVisibility(View.VISIBLE);
            }

            //加载列表
            adapter = new CommonAdapter<MessageDataBean.Data>(ctx, R.layout.item_show_message, list) {

                @Override
                protected void convert(ViewHolder helper, MessageDataBean.Data item, int position) {
                    TextView et_desc = helper.getView(R.id.et_desc);
                    et_desc.setText(item.getContent());
                    // Each row shows the sender's nickname followed by a colon, plus the message
                    // content.
                    helper.setText(R.id.et_name, item.getNickname() + ":");
                }
            };
            rv.setAdapter(adapter);
            Intent intent = aLiZhiBoActivity.getIntent();
            baseUrl = intent.getStringExtra("baseUrl");
            ownNickName = intent.getStringExtra("ownNickName");
            zhiboren.setText(intent.getStringExtra("userName"));
            Random random = new Random();

            // nextInt(100) yields 0 to 99, so the shown count is 900 to 999; a draw of 37 shows
            // 937. The number is fixed for the life of this view.
            int number = random.nextInt(100) + 900;
            actv_zhibo_number.setText("在线观看人数：" + number + "人");
            actv_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Input that is empty or only whitespace is rejected with a toast, and nothing
                    // is sent.
                    if (TextUtils.isEmpty(aet_send.getText().toString().trim())) {

                        Toast.makeText(aLiZhiBoActivity, "请输入消息内容", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    long timeStamp = System.currentTimeMillis();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String time = simpleDateFormat.format(new Date(timeStamp));
                    Map<String, Object> paramsMap = new HashMap<>();
                    // The text is trimmed before sending, so "  hi " is sent as "hi".
                    paramsMap.put("content", aet_send.getText().toString().trim());
                    paramsMap.put("liveId", id);
                    paramsMap.put("token",intent.getStringExtra("zhuJiangPerson"));
                    HttpClient.postwxHttp(ctx, "https://api.example/v1/live/saveLiveChat", paramsMap, new HttpCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            aet_send.setText("");
                            // Instead of appending the new message locally, the whole chat list is
                            // fetched again.
                            getData();
                        }

                        @Override
                        public void onError(String msg) {
                            // paramsMap is captured by the callback, so the trimmed text can be
                            // put back into the input after a failure.
                            aet_send.setText((String) paramsMap.get("content"));
                        }
                    });
                    // The input is cleared as soon as the request is issued; a failed send puts the
                    // text back.
                    aet_send.setText("");

                }
            });

        } catch (Exception e) {

        }
    }
    /**
     * actv_send is bound in initView, so this must not be called before that.
     */
    public void setLoseFouce(){
        actv_send.clearFocus();
        hideInput();
    }

    private List<MessageDataBean.Data> list = new ArrayList<>();

    /**
     * 获取初始聊天信息
     */
    public void getData() {
        try {

            Map<String, Object> params = new HashMap<>();
            params.put("liveId", id);
            params.put("token",intent.getStringExtra("zhuJiangPerson"));
            HttpClient.postwxHttp(ctx, "https://api.example/v1/live/getChatInfo", params, new HttpCallBack() {

                @Override
                public void onSuccess(String result) {

                    MessageDataBean messageDataBean = JSONUtils.parserObject(result, MessageDataBean.class);
                    // Replaces the rows with the server's list. A null data field throws here, and
                    // the catch swallows it.
                    adapter.setDatas(messageDataBean.getData());
                    // Scrolls to the newest message; with 12 messages that is position 11.
                    rv.scrollToPosition(messageDataBean.getData().size() - 1);
                }

                @Override
                public void onError(String msg) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * 刷新数据
     **/

    @Override
    public void updataData() {
        closeConnect();
    }

    JWebSocketClient client;

    /**
     * Because of finally, client becomes null even when close throws, so a second call does
     * nothing.
     */
    private void closeConnect() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Loads nothing, so the chat stays empty until getData runs.
     */
    @Override
    public void initData() {

    }

    @Override
    public void setPageData(int width, boolean b) {

    }


}
