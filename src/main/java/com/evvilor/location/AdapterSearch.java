/*
 * List adapter for the place picker's two lists. With isAuto false it shows PoiItem rows with a
 * title, a snippet and a check mark on the selected row; with isAuto true it shows Tip rows with
 * only the name. The owner changes the list in place and calls notifyDataSetChanged, and
 * setSelectIndex redraws the rows to move the highlight.
 */
package com.evvilor.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvilor.flutter_ahj_app.R;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Tip;

import java.util.ArrayList;

public class AdapterSearch extends BaseAdapter {
    private Context context;
    /**
     * Kept as the caller's own list; elements must be PoiItem when isAuto is false and Tip when it
     * is true, because getView and getSelectItem cast them.
     */
    private ArrayList list;
    private int selectIndex = 0;
    private boolean isAuto;

    public AdapterSearch(Context context, ArrayList list, boolean isAuto) {
        this.context = context;
        this.list = list;
        this.isAuto = isAuto;
    }

    public void reset() {
        setSelectIndex(0);
    }

    /**
     * Casts to PoiItem, so it only fits a non-auto adapter, and it throws if the list has no
     * element at the selected index; callers check that the list is not empty first.
     */
    public PoiItem getSelectItem() {
        return (PoiItem) list.get(selectIndex);
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }

    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // 首先判断是否存在可以复用的view
        if (convertView == null) {
            // 创建一个view
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search, null);
            holder = new ViewHolder();
            holder.tvTitle = convertView.findViewById(R.id.tvTitle);
            holder.tvSubTitle = convertView.findViewById(R.id.tvSubTitle);
            holder.imgCheck = convertView.findViewById(R.id.imgCheck);
            convertView.setTag(holder);
        } else {
            // 从convertView中拿到刚才存进来的holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows keep their earlier color and visibility, so both branches set them again
        // on every call.
        if(selectIndex==position){
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.alivc_player_theme_blue));
            holder.imgCheck.setVisibility(View.VISIBLE);
        }else {
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.per87Black));
            holder.imgCheck.setVisibility(View.INVISIBLE);
        }
        if (!isAuto) {
            PoiItem poiItem = (PoiItem) list.get(position);
            holder.tvTitle.setText(poiItem.getTitle());
            holder.tvSubTitle.setText(poiItem.getSnippet());
        } else {
            Tip tip = (Tip) list.get(position);
            holder.tvSubTitle.setText(tip.getName());
            // This runs after the selection branch, so the check mark that branch may have shown
            // is hidden again on every suggestion row.
            holder.tvTitle.setVisibility(View.GONE);
            holder.imgCheck.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView tvTitle;
        TextView tvSubTitle;
        ImageView imgCheck;
    }
}
