/*
 * Records one played stream: its raw resource, stream id, start time and looping flag, plus a list
 * of volume steps that each hold a level until the next change. addVolume closes the open step and
 * appends a new one. volumeAt reads the level at a time and drops steps that ended by then, so
 * queries must move forward in time.
 */
package com.alrovik.karthusorianna.recorder;

import java.util.ArrayList;
import java.util.List;

public class StreamRecord {
	/**
	 * endTime stays 0 while the step is current.
	 */
	public static class VolumeStep {
		private int volume;
		private long startTime;
		private long endTime;

		public VolumeStep(int volume, long startTime) {
			this.volume = volume;
			this.startTime = startTime;
		}

		public int getVolume() {
			return volume;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}
	}

	private int resourceId;
	private int streamId;
	private long startTime;
	private long endTime;
	private List<VolumeStep> volumeSteps = new ArrayList<>();
	private final Object stepsLock = new Object();
	private boolean looping = true;

	public StreamRecord(int resourceId, int streamId, long startTime, boolean looping, int volume) {
		this.resourceId = resourceId;
		this.streamId = streamId;
		this.startTime = startTime;
		this.looping = looping;
		// The first step starts at the current clock, not at the given startTime.
		volumeSteps.add(new VolumeStep(volume, System.currentTimeMillis()));
	}

	public int getResourceId() {
		return resourceId;
	}

	public int getStreamId() {
		return streamId;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isLooping() {
		return looping;
	}

	public void addVolume(int volume) {
		long time = System.currentTimeMillis();

		if (!volumeSteps.isEmpty()) {
			VolumeStep lastVolume = volumeSteps.get(volumeSteps.size() - 1);
			lastVolume.setEndTime(time);
		}

		synchronized (stepsLock) {
			volumeSteps.add(new VolumeStep(volume, time));
		}
	}

	/**
	 * Returns 1 when the list is empty or the first remaining step starts later. For example, a
	 * step of 60 from 1000 gives 1 at 900 and 60 at 1200.
	 */
	public int volumeAt(long atTime) {
		int ret = 1;

		if (volumeSteps.isEmpty())
			return ret;

		VolumeStep lastStep = volumeSteps.get(0);
		synchronized (stepsLock) {
			// Removes steps from the front of the list that ended at or before atTime, so a change
			// made at time T is heard from T on and the list shrinks over repeated calls.
			while (lastStep != null && lastStep.getEndTime() > 0 && lastStep.getEndTime() <= atTime) {
				volumeSteps.remove(0);
				// Only addVolume sets end times here, always on a step it then follows with an
				// open one. The last step therefore stays open, and the loop stops before the list
				// empties.
				lastStep = volumeSteps.get(0);
			}
		}

		VolumeStep stepAtTime = volumeSteps.get(0);
		if (stepAtTime == null)
			return ret;

		if (stepAtTime.getStartTime() <= atTime) {
			ret = stepAtTime.getVolume();
		}

		return ret;
	}
}
