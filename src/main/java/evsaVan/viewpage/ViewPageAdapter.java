/*
 * PagerAdapter for BasePager pages: for each position it builds the page's view, runs initData and
 * adds the view to the container. The view itself is the key object, matched by identity and
 * removed on destroy.
 */
package evsaVan.viewpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/*
 * viewpage的Adapter
 * */
public abstract class ViewPageAdapter<T> extends PagerAdapter {
    private List<BasePager> mList = new ArrayList<>();

    private Context m_Context;
    public ViewPageAdapter(Context context) {

        m_Context = context.getApplicationContext();
    }
    @Override
    public int getCount() {
        return mList.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BasePager basePager = mList.get(position);
        // A fresh view is built whenever a position is instantiated, since destroyed views are not
        // kept.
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
        mList = list;
    }


}
