// Stand-in for mPaaS's H5 container service (com.alipay.mobile.h5container.service.H5Service, a
// host that is not served): it keeps the H5 pages the host has open; getTopH5Page is the one on
// top, or null when none is open. Whoever plays the host opens and closes pages.
package com.alipay.mobile.h5container.service;

import com.alipay.mobile.h5container.api.H5Page;

import java.util.ArrayList;
import java.util.List;

public class H5Service {
    private final List<H5Page> pages = new ArrayList<>();

    public synchronized H5Page getTopH5Page() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public synchronized void openPage(H5Page page) {
        pages.add(page);
    }

    public synchronized void closePage(H5Page page) {
        pages.remove(page);
    }
}
