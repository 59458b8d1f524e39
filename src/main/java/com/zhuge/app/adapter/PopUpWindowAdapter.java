/*
 * Backs a drop-down list with one padded TextView per item. A subclass supplies the row text
 * through getText and holds the items in mData. The row at the selected position is drawn in the
 * color given to the constructor, and every other row in text_normal. setData and setSelection
 * both call notifyDataSetChanged so the open list redraws.
 */
package com.zhuge.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zhuge.app.R;
import com.zhuge.app.util.Util;

import java.util.List;

/**
 * 下拉列表（应用、平台）的适配器，选中项用 selectColor 显示
 */
public abstract class PopUpWindowAdapter<T> extends BaseAdapter {
    protected List<T> mData;
    private final int selectColor;
    /**
     * -1 matches no position, so no row is highlighted until setSelection is called.
     */
    private int selection = -1;

    public PopUpWindowAdapter(int selectColor) {
        this.selectColor = selectColor;
    }

    public abstract String getText(int position);

    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows before setData.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view came from this adapter, so it is always a TextView. New views get their
        // 14dp padding once, when they are created.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(parent.getContext());
            int padding = Util.dip2px(parent.getContext(), 14);
            textView.setPadding(padding, padding, padding, padding);
        }
        textView.setText(getText(position));
        // The color is set on every bind, because a recycled view still carries the color of the
        // row it showed before.
        textView.setTextColor(position == selection ? selectColor : parent.getResources().getColor(R.color.text_normal));
        return textView;
    }
}
