// Stand-in for Baidu's map plug-in com.baidu.mapapi.base.BmfMapApplication (not served): a plain
// Application, which is all that TheApplication takes from it.
package com.baidu.mapapi.base;

import android.app.Application;

public class BmfMapApplication extends Application {
}
