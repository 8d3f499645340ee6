/*
 * Holds one pad's fixed identity (group, pool sound id, raw resource id, view id) and its changing
 * play state: the current stream id and the volume.
 */
package com.alrovik.karthusorianna.recorder;

public class SoundPad {
	public enum PadType {
		TYPE_BASS,
		TYPE_DRUM,
		TYPE_LOOP,
		TYPE_LEAD,
		TYPE_MELODIC,
		TYPE_PERCISSION,
		TYPE_SYNTH,
		TYPE_VOCAL
	}

	/**
	 * -1 means no stream is playing; PadManager sets and checks this value.
	 */
	private int streamId = -1;
	private PadType type;
	private int soundId; // id in sound pool
	private int resourceId; // raw audio resource id
	private int viewId; // resource id in ui
	private int loopMode;
	private int volume;

	public SoundPad(PadType type, int soundId, int resourceId, int viewId) {
		this.type = type;
		this.soundId = soundId;
		this.resourceId = resourceId;
		this.viewId = viewId;
		// Synth and vocal pads play once (SoundPool loop 0); all others repeat until stopped (-1).
		if (type == PadType.TYPE_SYNTH || type == PadType.TYPE_VOCAL) {
			loopMode = 0;
		} else {
			loopMode = -1;
		}

		// Full volume; PadManager divides this by 100.
		volume = 100;
	}

	public PadType getType() {
		return type;
	}

	public int getSoundId() {
		return soundId;
	}

	public int getViewId() {
		return viewId;
	}

	public int getLoopMode() {
		return loopMode;
	}

	public int getStreamId() {
		return streamId;
	}

	public void setStreamId(int id) {
		streamId = id;
	}

	public int getResourceId() {
		return resourceId;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
