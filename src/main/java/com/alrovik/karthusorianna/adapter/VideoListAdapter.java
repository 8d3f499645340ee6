/*
 * Feeds the video list screen with video File rows and ad rows, where each ad is an already-built
 * View placed inside a container layout. A video row shows a thumbnail and a last-modified
 * timestamp and has an edit button that calls back into the owning VideoListActivity. Callers fill
 * the list with setItems and may prepend an ad with addHeader. The view type, layout choice and
 * tag lookup all branch on the same File check, so a recycled row is reused only when its holder
 * matches the layout its item needs.
 */
package com.alrovik.karthusorianna.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.activitys.VideoListActivity;
import com.alrovik.karthusorianna.media.VideoThumbnailManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoListAdapter extends BaseAdapter {
    /**
     * Holds File and View items in one untyped list; setItems copies the caller's elements in, so
     * later edits to the caller's list have no effect until setItems is called again.
     */
    private List items = new ArrayList();
    /**
     * The activity is used both as the inflater context and as the target of the edit button.
     */
    private VideoListActivity activity;

    public VideoListAdapter(VideoListActivity activity) {
        this.activity = activity;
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
        return (object instanceof File) ? R.layout.video_item : R.layout.express_ad_video_view_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object object = items.get(position);

        final Object holder;
        // The holder is keyed by layout id, so a recycled ad row has no tag under the video layout
        // id and the reverse is also true, which forces a fresh inflate when the types differ.
        if (convertView != null && convertView.getTag(getLayoutId(object)) != null) {
            holder = convertView.getTag(getLayoutId(object));
        } else if (object instanceof File) {
            convertView = LayoutInflater.from(activity).inflate(getLayoutId(object), null);
            VideoHolder viewHolder = new VideoHolder();
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.editButton = (ImageView) convertView.findViewById(R.id.ivEdit);
            viewHolder.fileSize = (TextView) convertView.findViewById(R.id.tvFileSize);
            holder = viewHolder;
            convertView.setTag(getLayoutId(object), holder);
        } else {
            convertView = LayoutInflater.from(activity).inflate(getLayoutId(object), null);
            RootHolder viewHolder = new RootHolder();
            viewHolder.root = (LinearLayout) convertView.findViewById(R.id.root);
            holder = viewHolder;
            convertView.setTag(getLayoutId(object), holder);
        }
        if (object instanceof File) {
            final File file = (File) object;
            VideoHolder viewHolder = (VideoHolder) holder;
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The thumbnail is requested by absolute path for this row's icon through the shared
            // VideoThumbnailManager loader.
            VideoThumbnailManager.getInstance().getThumbnailLoader().loadThumbnail(file.getAbsolutePath(), viewHolder.icon);

            // The name field shows the last-modified time as yyyy-MM-dd HH:mm:ss, not the file
            // name; a file that no longer exists reports 0 and shows the epoch.
            viewHolder.fileName.setText(formatDate.format(new Date(file.lastModified())));
            // A new listener is set on every bind, so a recycled row opens the options dialog for
            // the file it shows now and not the file it showed before.
            viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showOptionsDialog(file);
                }
            });
        } else {//广告
            RootHolder viewHolder = (RootHolder) holder;
            // The container is cleared before the ad view is added, so a recycled row never shows
            // two ads.
            viewHolder.root.removeAllViews();
            viewHolder.root.addView((View) object);
        }
        return convertView;
    }

    /**
     * Inserts the ad view at index 0 ahead of the current items; each call adds one more header,
     * and setItems removes any of them.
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

    private static class VideoHolder {
        TextView fileName;
        TextView fileSize;
        ImageView icon;
        ImageView editButton;
    }

    public static class RootHolder {
        LinearLayout root;
    }
}
