/*
 * Feeds a ListView with a mix of File rows, shown by name and last-modified time, and ad rows,
 * where each ad is an already-built View placed inside a container layout. Callers replace the
 * content with setItems and may push an ad view to the top with addHeader, and both refresh the
 * list. getItemViewType, getLayoutId and the tag lookup in getView all branch on the same File
 * check, so a recycled row is reused only when it holds the holder for the layout its item needs.
 */
package com.alrovik.karthusorianna.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovik.karthusorianna.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MixedListAdapter extends BaseAdapter {
    /**
     * Untyped list holding File and View items side by side; setItems copies the caller's elements
     * into it, so later changes to the caller's list are not seen here.
     */
    private List items = new ArrayList();
    private Context context;

    public MixedListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return (items.get(position) instanceof File) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private int getLayoutId(Object object) {
        return (object instanceof File) ? R.layout.audio_item : R.layout.express_ad_view_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object object = items.get(position);

        final Object holder;
        // The holder is stored with the layout id as its tag key, so a recycled row built from the
        // other layout has no tag under this key and a fresh row is inflated instead.
        if (convertView != null && convertView.getTag(getLayoutId(object)) != null) {
            holder = convertView.getTag(getLayoutId(object));
        } else if (object instanceof File) {
            convertView = LayoutInflater.from(context).inflate(getLayoutId(object), null);
            FileHolder viewHolder = new FileHolder();
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            viewHolder.createTime = (TextView) convertView.findViewById(R.id.fileCreateTime);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder = viewHolder;
            convertView.setTag(getLayoutId(object), holder);
        } else {
            convertView = LayoutInflater.from(context).inflate(getLayoutId(object), null);
            RootHolder viewHolder = new RootHolder();
            viewHolder.root = (LinearLayout) convertView.findViewById(R.id.root);
            holder = viewHolder;
            convertView.setTag(getLayoutId(object), holder);
        }
        if (object instanceof File) {
            File file = (File) object;
            FileHolder viewHolder = (FileHolder) holder;
            viewHolder.fileName.setText(file.getName());
            // A file that no longer exists reports lastModified as 0, so its row shows the epoch
            // in the device's default time zone.
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            viewHolder.createTime.setText(context.getResources().getString(R.string.create_time, formatDate.format(new Date(file.lastModified()))));
        } else {//广告
            RootHolder viewHolder = (RootHolder) holder;
            // The container is emptied first so that a recycled row drops the ad it showed before
            // and holds only this one.
            viewHolder.root.removeAllViews();
            viewHolder.root.addView((View) object);
        }
        return convertView;
    }

    /**
     * Puts the ad view at index 0 and shifts every other item down by one; calling it twice gives
     * two headers, and a later setItems removes the header again.
     */
    public void addHeader(View adView) {
        List temp = new ArrayList();
        temp.addAll(items);
        items.clear();
        items.add(adView);
        items.addAll(temp);
        temp.clear();
        notifyDataSetChanged();
    }

    private static class FileHolder {
        TextView fileName;
        TextView createTime;
        ImageView icon;
    }

    public static class RootHolder {
        LinearLayout root;
    }
}
