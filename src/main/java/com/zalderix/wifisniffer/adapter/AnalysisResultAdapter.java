/*
 * Feeds analysis results to a ListView. Each entry is a string map, and its "mac", "wifiName" and
 * "number" values fill the three text views of one item_analysis_result row. The adapter keeps the
 * caller's list object itself, so edits to that list appear once the owner notifies the adapter.
 * Row views are recycled through a ViewHolder stored in each view's tag.
 */
package com.zalderix.wifisniffer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderix.wifisniffer.R;

import java.util.List;
import java.util.Map;

/**
 * 数据分析结果列表：mac地址、名称、次数
 */
public class AnalysisResultAdapter extends BaseAdapter {
    /**
     * Same list object the constructor received; getCount, getItem and getView all read it
     * directly.
     */
    private List<Map<String, String>> list;
    private LayoutInflater inflater;

    public AnalysisResultAdapter(List<Map<String, String>> list, Context context) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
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
        ViewHolder holder;
        // A null convertView means there is no recycled row yet, so the layout is inflated once
        // and its TextViews are cached in the tag; later calls reuse that holder and skip
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_analysis_result, parent, false);
            holder = new ViewHolder();
            holder.mac = convertView.findViewById(R.id.tv_result_mac);
            holder.wifiName = convertView.findViewById(R.id.tv_result_wifiname);
            holder.number = convertView.findViewById(R.id.tv_result_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, String> map = list.get(position);
        holder.mac.setText(map.get("mac"));
        holder.wifiName.setText(map.get("wifiName"));
        holder.number.setText(map.get("number"));
        return convertView;
    }

    static class ViewHolder {
        TextView mac;
        TextView wifiName;
        TextView number;
    }
}
