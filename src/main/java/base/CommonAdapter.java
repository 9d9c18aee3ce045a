/*
 * Adapts a list of items to a RecyclerView whose rows all share one layout. onCreateViewHolder
 * inflates that layout into a ViewHolder, and onBindViewHolder passes the item at the row's
 * position to the subclass's convert, which fills in the row's views. The list in mDatas is never
 * null, and setDatas swaps it for another and redraws every row.
 */
package base;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.base.ViewHolder;

/**
 * A RecyclerView adapter of one row layout: convert binds each item to its row.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    protected Context mContext;
    protected int mLayoutId;
    protected List<T> mDatas;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing. The
        // list given is held as is, not copied.
        mDatas = datas == null ? new ArrayList<T>() : datas;
    }

    protected abstract void convert(ViewHolder holder, T t, int position);

    /** Shows this list in place of the one shown. */
    public void setDatas(List<T> datas) {
        mDatas = datas == null ? new ArrayList<T>() : datas;
        // Rebinds all rows, since nothing tracks which items changed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ViewHolder.createViewHolder(mContext, parent, mLayoutId);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, mDatas.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
