// Stand-in for mPaaS's com.alipay.mobile.h5container.api.H5CallBack (host, not served): the
// page's answer to an event.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;

public interface H5CallBack {
    void onCallBack(JSONObject result);
}
