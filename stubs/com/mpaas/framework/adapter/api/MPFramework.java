// Stand-in for mPaaS's com.mpaas.framework.adapter.api.MPFramework (the mPaaS host framework, not
// served): getExternalService hands out the host's services by class name; here the one service
// the app asks for, the H5 container (H5Service).
package com.mpaas.framework.adapter.api;

import com.alipay.mobile.h5container.service.H5Service;

public class MPFramework {
    private static final H5Service H5_SERVICE = new H5Service();

    /** The host's service of that class name; null for a service this host does not run. */
    public static Object getExternalService(String className) {
        return H5Service.class.getName().equals(className) ? H5_SERVICE : null;
    }
}
