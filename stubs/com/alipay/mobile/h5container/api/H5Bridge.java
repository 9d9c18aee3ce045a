// Stand-in for mPaaS's com.alipay.mobile.h5container.api.H5Bridge (host, not served): sends an
// event with its data to the page's JavaScript.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;

public interface H5Bridge {
    void sendDataWarpToWeb(String action, JSONObject data, H5CallBack callBack);
}
