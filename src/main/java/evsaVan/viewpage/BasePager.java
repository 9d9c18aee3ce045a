/*
 * Abstract base for pager pages holding the hosting Activity; subclasses build their view in
 * initView, load first data in initData, and handle refresh calls.
 */
package evsaVan.viewpage;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

public abstract class BasePager {
    //传入context
    protected Activity ctx;

    public BasePager(Activity ctx) {
        this.ctx = ctx;
    }

    //返回view,子类重写
    public abstract View initView();

    //子类第一次进入界面加载数据
    public abstract void initData();

    //对外开放更新当前数据
    public abstract void updataData();

    public abstract void setPageData(int tag, boolean isSupporLocationService);

    private Toast m_toast;

}
