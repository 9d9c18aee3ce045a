/*
 * PagerAdapter over the list of BasePager objects supplied through againList. Each page's view is
 * built and filled when the pager instantiates its position. That view also serves as the page
 * key, so isViewFromObject is a plain identity check.
 */
package evsaVan.wxzhibo.viewpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**微信直播
 */

public abstract class ViewPageAdapter<T> extends PagerAdapter {
    
private Context m_Context;

private List<BasePager> mList = new ArrayList<>();

    public ViewPageAdapter(Context context) {
        m_Context = context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return mList.size();
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BasePager basePager = mList.get(position);
        // initView runs before initData on every instantiate, so a page rebuilt after destroyItem
        // inflates a fresh view.
        View view = basePager.initView();
        basePager.initData();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    public void againList(List<BasePager> list) {
        // Keeps the caller's list itself, and getCount reads its size on each call.
        mList = list;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
