/*
 * Abstract page held by the pager adapter: a subclass builds its view in initView, fills it in
 * initData and refreshes it in updataData. The hosting Activity reaches subclasses through the
 * protected ctx field.
 */
package evsaVan.wxzhibo.viewpage;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

/**
 * 功能:item的所有页面的抽取头
 */

public abstract class BasePager {
    protected Activity ctx;
    private Toast m_toast;
    public BasePager(Activity ctx) {
        super();
        this.ctx = ctx;
    }
    /**
     * 初始化item布局
     * **/
    public abstract View initView();
    /**
     * 初始化item数据
     * **/
    public abstract void initData();
    /**
     * 刷新数据
     * **/
    public abstract void updataData();

    public  abstract  void setPageData(int width, boolean b);
}
