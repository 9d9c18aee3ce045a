/*
 * Pager page holding a live session's chat. initView reads the session id from the hosting
 * ALiZhiBoActivity's Intent, then intView wires the RecyclerView adapter and the send button and
 * makes the first fetch. getData GETs the message list for that id and gives it to the adapter,
 * scrolling to the last item. A send POSTs the typed text with the id and own nickname, and on
 * success clears the box and fetches again. Both requests use the id and baseUrl fields, so these
 * must be set before either runs; request errors are ignored.
 */
package evsaVan.viewpage;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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

import evsaVan.ALiZhiBoActivity;
import evsaVan.MessageBean;

public class SiteInsItemRepaidPage2 extends BasePager {
    private RecyclerView rv;
    private CommonAdapter<MessageBean.DataBean> adapter;
    /**
     * Initial backing list handed to the adapter; later fetches pass new data through setDatas.
     */
    private List<MessageBean.DataBean> list=new ArrayList<>();
    private  AppCompatButton actv_send;
    private ImageView iv_photo;
    private AppCompatEditText aet_send;
    private  AppCompatTextView actv_zhibo_number;
    private AppCompatTextView zhiboren;
    private String id;
    private  String baseUrl;
    private  String ownNickName;

    private ALiZhiBoActivity aLiZhiBoActivity;

    public SiteInsItemRepaidPage2(Activity ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    @Override
    public View initView() {
        View view = View.inflate(ctx, R.layout.fragment_message, null);
        aLiZhiBoActivity=(ALiZhiBoActivity)ctx;
        Intent intent = aLiZhiBoActivity.getIntent();
        // Read before intView, because intView ends with getData, which sends this id.
        id = intent.getStringExtra("zhiboID");

        intView(view);

        return view;
    }

    @Override
    public void initData() {
    }

    @Override
    public void updataData() {

    }

    @Override
    public void setPageData(int tag, boolean isSupporLocationService) {

    }

    private void intView(View view) {
      rv = view.findViewById(R.id.rv);
      rv.setLayoutManager(new LinearLayoutManager(ctx));
        actv_send = view.findViewById(R.id.actv_send);
        iv_photo = view.findViewById(R.id.iv_photo);
        aet_send = view.findViewById(R.id.aet_send);
        zhiboren = view.findViewById(R.id.zhiboren);
        actv_zhibo_number = view.findViewById(R.id.actv_zhibo_number);

        adapter = new CommonAdapter<MessageBean.DataBean>(ctx, R.layout.item_show_message, list) {
            @Override
            protected void convert(ViewHolder holder, MessageBean.DataBean data, int position) {

                holder.setText(R.id.et_name,data.getUserName()+":");
                holder.setText(R.id.et_desc,data.getMessage());
            }
        };
        rv.setAdapter(adapter);

        Intent intent = aLiZhiBoActivity.getIntent();
        // baseUrl is joined to the endpoint paths with no separator, so it must end with a slash
        // for the request URLs to form.
        baseUrl = intent.getStringExtra("baseUrl");
        ownNickName = intent.getStringExtra("ownNickName");

        zhiboren.setText(intent.getStringExtra("userName"));

        Random random = new Random();
        actv_zhibo_number.setText("在线观看人数：" + (900 + random.nextInt(100)) + "人");



        actv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text is trimmed first, so input of only spaces counts as empty and shows a
                // prompt instead of sending.
                if(TextUtils.isEmpty(aet_send.getText().toString().trim())){
                    Toast.makeText(aLiZhiBoActivity,"请输入消息内容",Toast.LENGTH_SHORT).show();
                }else{

                    long timeNow = System.currentTimeMillis();
                    Date date = new Date(timeNow);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String str = sdf.format(date);

                    Map<String, String> map = new HashMap<>();
                    // The form carries message, scheduleId (the session id) and userName (own
                    // nickname), all as strings.
                    map.put("message", aet_send.getText().toString().trim());
                    map.put("scheduleId", id);
                    map.put("userName",  ownNickName);
                    HttpClient.postHttp(ctx, baseUrl+"platform/v1/live/sendchatmessage", map, new HttpCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            // The box is cleared and the chat refetched only on success, so after
                            // a failed POST the typed text stays in the box.
                            aet_send.setText("");
                            getData();
                        }

                        @Override
                        public void onError(String msg) {
                        }
                    });
                }

            }
        });
        // Initial load of the chat when the page view is built.
        getData();
    }

    /**
     * Fetches the session's chat messages and shows them; it reads id and baseUrl, so its requests
     * carry valid values only after initView has run.
     */
    public  void  getData(){
        Log.e("ddad","fffffff");
        Map<String,String> map=new HashMap<>();
        map.put("id",id);
        HttpClient.getHttp(ctx, baseUrl+"platform/v1/live/getchatmessage", map, new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                MessageBean messageBean = JSONUtils.parserObject(result, MessageBean.class);
                // Each successful fetch hands the complete returned list to the adapter, then
                // scrolls to index size minus one, e.g. index 9 for ten messages.
                adapter.setDatas(messageBean.getData());
                rv.scrollToPosition(messageBean.getData().size()-1);
            }

            @Override
            public void onError(String msg) {
            }
        });

    }
}
