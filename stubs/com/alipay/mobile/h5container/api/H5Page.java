// Stand-in for mPaaS's com.alipay.mobile.h5container.api.H5Page (host, not served): an open H5
// page and its bridge to the page's JavaScript.
package com.alipay.mobile.h5container.api;

public interface H5Page {
    H5Bridge getBridge();
}
