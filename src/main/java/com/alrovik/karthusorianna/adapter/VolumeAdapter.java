/*
 * Drives a list of per-pad volume rows, mixed with ad rows that are already-built Views, for the
 * sound pads managed by PadManager. Each SoundPad row gets a labelled, coloured button for its
 * type and a SeekBar set to the pad's volume. When a drag ends, the new volume is passed to
 * PadManager. VolumeListener is told when a drag starts and when it stops, so the host can react
 * around the change. setItems replaces the rows and stores a selected index together with them.
 */
package com.alrovik.karthusorianna.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.recorder.PadManager;
import com.alrovik.karthusorianna.recorder.SoundPad;
import com.lordavia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class VolumeAdapter extends BaseAdapter {
    private List items = new ArrayList();
    private int selectedIndex = -1;
    private Context context;
    /**
     * Receives the start and stop of every volume drag; it is called without a null check, so it
     * must be supplied.
     */
    private VolumeListener listener;

    public VolumeAdapter(Context context, VolumeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the caller's elements, so later changes to that list are not shown until this is
     * called again.
     */
    public void setItems(List items, int selectedIndex) {
        this.selectedIndex = selectedIndex;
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

    /**
     * Type 0 is given to SoundPad rows and type 1 to ad rows, as the layout choice goes, so a
     * recycled row always has the layout its item needs.
     */
    @Override
    public int getItemViewType(int position) {
        return (items.get(position) instanceof SoundPad) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private int getLayoutId(Object object) {
        return (object instanceof SoundPad) ? R.layout.set_volume_item : R.layout.express_ad_view_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object object = items.get(position);

        final Object holder;
        // The holder is stored under the layout id as its tag key, so a recycled row built for the
        // other item kind has no tag here and a new row is inflated instead.
        if (convertView != null && convertView.getTag(getLayoutId(object)) != null) {
            holder = convertView.getTag(getLayoutId(object));
        } else if (object instanceof SoundPad) {
            convertView = LayoutInflater.from(context).inflate(getLayoutId(object), null);
            VolumeHolder viewHolder = new VolumeHolder();
            viewHolder.seekBar = (SeekBar) convertView.findViewById(R.id.sbVolume);
            viewHolder.button = (Button) convertView.findViewById(R.id.icon);
            holder = viewHolder;
            convertView.setTag(getLayoutId(object), holder);
        } else {
            convertView = LayoutInflater.from(context).inflate(getLayoutId(object), null);
            RootHolder viewHolder = new RootHolder();
            viewHolder.root = (LinearLayout) convertView.findViewById(R.id.root);
            holder = viewHolder;
            convertView.setTag(getLayoutId(object), holder);
        }
        if (object instanceof SoundPad) {
            final SoundPad pad = (SoundPad) object;
            VolumeHolder viewHolder = (VolumeHolder) holder;
            // The label and background are set from the pad type on every bind, because a recycled
            // row still carries the text and colour of the pad it showed before.
            switch (pad.getType()) {
                case TYPE_BASS:
                    viewHolder.button.setText(R.string.bass);
                    viewHolder.button.setBackgroundResource(R.drawable.btn_bass_selector);
                    break;
                case TYPE_DRUM:
                    viewHolder.button.setText(R.string.drum);
                    viewHolder.button.setBackgroundResource(R.drawable.btn_drum_selector);
                    break;
                case TYPE_LOOP:
                    viewHolder.button.setText(R.string.loop);
                    viewHolder.button.setBackgroundResource(R.drawable.btn_loop_selector);
                    break;
                case TYPE_LEAD:
                    viewHolder.button.setText(R.string.lead);
                    viewHolder.button.setBackgroundResource(R.drawable.btn_lead_selector);
                    break;
                case TYPE_MELODIC:
                    viewHolder.button.setText(R.string.melodic);
                    viewHolder.button.setBackgroundResource(R.drawable.btn_melodic_selector);
                    break;
                case TYPE_PERCISSION:
                    viewHolder.button.setText(R.string.percission);
                    viewHolder.button.setBackgroundResource(R.drawable.btn_percission_selector);
                    break;
                case TYPE_SYNTH:
                    viewHolder.button.setText(R.string.synth);
                    viewHolder.button.setBackgroundResource(R.drawable.btn_synth_selector);
                    break;
                case TYPE_VOCAL:
                    viewHolder.button.setText(R.string.vocal);
                    viewHolder.button.setBackgroundResource(R.drawable.btn_vocal_selector);
                    break;
            }
            // The SeekBar position comes straight from the pad's stored volume, so the same number
            // scale serves as both the volume value and the SeekBar progress.
            viewHolder.seekBar.setProgress(pad.getVolume());
            Logger.log("element:" + pad + ",getStreamID:" + pad.getStreamId());
            // The button is shown as selected only when the pad has a stream id other than -1 and
            // is neither synth nor vocal; for example, a drum pad with stream id 5 is selected,
            // while a vocal pad with stream id 5 is not.
            if (pad.getStreamId() == -1 || pad.getType() == SoundPad.PadType.TYPE_SYNTH || pad.getType() == SoundPad.PadType.TYPE_VOCAL) {
                viewHolder.button.setSelected(false);
            } else {
                viewHolder.button.setSelected(true);
            }
            // A fresh listener is set on each bind, so a recycled SeekBar reports drags for the
            // pad it now shows and not the pad it showed before.
            viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    listener.onTrackingStart(pad);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The listener is told the drag stopped before PadManager receives the final
                    // progress value as the pad's new volume.
                    listener.onTrackingStop(pad);
                    PadManager.getInstance().setPadVolume(pad, seekBar.getProgress());
                }
            });
        } else {//广告
            RootHolder viewHolder = (RootHolder) holder;
            viewHolder.root.removeAllViews();
            viewHolder.root.addView((View) object);
        }
        return convertView;
    }

    /**
     * Callback pair bracketing a single volume drag: onTrackingStart when the touch begins, and
     * onTrackingStop just before the new volume is applied.
     */
    public interface VolumeListener {
        void onTrackingStart(SoundPad pad);

        void onTrackingStop(SoundPad pad);
    }

    /**
     * Holds the container that an ad row's View is placed into.
     */
    public static class RootHolder {
        LinearLayout root;
    }

    /**
     * Caches the volume SeekBar and the type button of a pad row, so a recycled row does not look
     * them up again.
     */
    private static class VolumeHolder {
        SeekBar seekBar;
        Button button;
    }
}
