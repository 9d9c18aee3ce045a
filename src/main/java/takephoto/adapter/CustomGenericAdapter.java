/*
 * Base for ListView-style adapters over an ArrayList. The count, items and ids come from the list,
 * and an item's id is its position. Subclasses write getView using the inflater, which is made
 * once from the context.
 */
package takephoto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表适配器基类：子类用 context、layoutInflater 和 arrayList 写 getView
 */
public abstract class CustomGenericAdapter<T> extends BaseAdapter {
    protected ArrayList<T> arrayList;
    protected Context context;
    protected LayoutInflater layoutInflater;

    public CustomGenericAdapter(Context context, ArrayList<T> arrayList) {
        // The list is held, not copied, and its changes show only after notifyDataSetChanged. A
        // null list makes getCount throw.
        this.arrayList = arrayList;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public T getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
