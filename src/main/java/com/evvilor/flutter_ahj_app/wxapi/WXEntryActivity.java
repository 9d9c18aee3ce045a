/*
 * Receives callbacks from the WeChat SDK: on creation it registers the app id read from string
 * resources, hands the launching intent to the SDK and closes. Share results arrive in onResp and
 * are shown as a toast, while incoming requests reaching onReq are ignored.
 */
package com.evvilor.flutter_ahj_app.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.evvilor.flutter_ahj_app.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    String appId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appId =getString(R.string.wxAppid);
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        // handleIntent passes the incoming intent to onReq or onResp on this object. The screen
        // shows nothing of its own, so it closes once the intent has been handled.
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only share responses are handled; a response of any other type shows nothing.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            //分享回调
            String result = "分享失败";
            // ERR_OK and ERR_USER_CANCEL get their own text; every other error code keeps the
            // default failure text set above.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = "分享成功";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "取消分享";
                    break;
            }
            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        }
    }


}
