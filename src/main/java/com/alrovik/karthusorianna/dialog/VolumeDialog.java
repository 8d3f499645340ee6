/*
 * Lets the user set one sound pad's volume with a seek bar. The pad is looked up by the anchor
 * view's id, and the new value is written only when the drag ends, not on each change.
 */
package com.alrovik.karthusorianna.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.recorder.PadManager;
import com.alrovik.karthusorianna.recorder.SoundPad;

public class VolumeDialog extends Dialog {
	
	private View anchorView;
	private SeekBar volumeBar;

	public VolumeDialog(Context context, View anchor) {
		this(context,R.style.default_dialog, anchor);
	}
	
	public VolumeDialog(Context context,int theme, View anchor) {
		super(context,theme);
		this.anchorView = anchor;
		initViews();
	}
	
	private void initViews() {
		this.setCanceledOnTouchOutside(true);
		this.setContentView(R.layout.dialog_set_volume_layout);
		
		// The anchor's view id is the key PadManager uses to find the pad, and the bar starts at
		// that pad's current volume.
		final SoundPad pad = PadManager.getInstance().getPad(anchorView.getId());
		volumeBar = (SeekBar) findViewById(R.id.sbVolume);
		volumeBar.setProgress(pad.getVolume());
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Keeps the anchor view pressed for as long as the drag lasts.
				anchorView.setPressed(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				anchorView.setPressed(false);
				// Only the final position is applied; values passed through during the drag are
				// ignored.
				PadManager.getInstance().setPadVolume(pad, seekBar.getProgress());
			}
		});
	}

}
