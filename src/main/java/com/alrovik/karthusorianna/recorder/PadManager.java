/*
 * Singleton that loads 48 pad samples into one SoundPool and plays, stops and re-levels them by
 * the pad's view id. Each play creates a StreamRecord. Outside a recording it joins activeStreams,
 * where one-shot clips are pruned after eight seconds. While a Recorder exists, starts, ends and
 * volume changes go to it instead. startRecording hands activeStreams to a new Recorder;
 * stopRecording, then finishRecording or cancelRecording, end the session. Calls must go
 * getInstance, loadSounds, then play, since the pool and pads exist only after loadSounds.
 */
package com.alrovik.karthusorianna.recorder;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.recorder.SoundPad.PadType;
import com.lordavia.common.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PadManager {
	/**
	 * Cleared by release, so the next getInstance builds a manager with empty pads that needs
	 * loadSounds again.
	 */
	private static PadManager instance = null;
	private SoundPool soundPool;
	/**
	 * Keyed by the pad's view id; LinkedHashMap keeps load order, which getPads and stopPadsOfType
	 * iterate in.
	 */
	private Map<Integer, SoundPad> pads;
	private List<StreamRecord> activeStreams;
	/**
	 * Non-null only between startRecording and finishRecording or cancelRecording; whether it is
	 * set decides where stream events go.
	 */
	private Recorder recorder;

	private PadManager() {
		pads = new LinkedHashMap<>();
		activeStreams = new ArrayList<>();
	}

	public void loadSounds(Context context) {
		// Makes repeat calls do nothing once the map holds pads.
		if (!isLoaded()) {
			// API 21 and newer use the builder with music-stream attributes; older releases use
			// the three-argument constructor with the same stream and limit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes attrs = new AudioAttributes.Builder()
						.setLegacyStreamType(AudioManager.STREAM_MUSIC)
						.build();

				// Up to 1000 streams may play at once, so repeated presses of one-shot pads can
				// overlap.
				soundPool = new SoundPool.Builder()
						.setMaxStreams(1000)
						.setAudioAttributes(attrs)
						.build();
			} else {
				soundPool = new SoundPool(1000, AudioManager.STREAM_MUSIC, 0);
			}

			// Each entry loads one raw sample at priority 1 and keeps its SoundPool sound id, raw
			// id and view id. SoundPool loads asynchronously, so playing a sound before it has
			// loaded may give silence.
			pads.put(R.id.drum0,
					new SoundPad(PadType.TYPE_DRUM, soundPool.load(context, R.raw.drum0, 1), R.raw.drum0, R.id.drum0));
			pads.put(R.id.drum1,
					new SoundPad(PadType.TYPE_DRUM, soundPool.load(context, R.raw.drum1, 1), R.raw.drum1, R.id.drum1));
			pads.put(R.id.drum2,
					new SoundPad(PadType.TYPE_DRUM, soundPool.load(context, R.raw.drum2, 1), R.raw.drum2, R.id.drum2));
			pads.put(R.id.drum3,
					new SoundPad(PadType.TYPE_DRUM, soundPool.load(context, R.raw.drum3, 1), R.raw.drum3, R.id.drum3));
			pads.put(R.id.drum4,
					new SoundPad(PadType.TYPE_DRUM, soundPool.load(context, R.raw.drum4, 1), R.raw.drum4, R.id.drum4));
			pads.put(R.id.drum5,
					new SoundPad(PadType.TYPE_DRUM, soundPool.load(context, R.raw.drum5, 1), R.raw.drum5, R.id.drum5));

			pads.put(R.id.bass0,
					new SoundPad(PadType.TYPE_BASS, soundPool.load(context, R.raw.bass0, 1), R.raw.bass0, R.id.bass0));
			pads.put(R.id.bass1,
					new SoundPad(PadType.TYPE_BASS, soundPool.load(context, R.raw.bass1, 1), R.raw.bass1, R.id.bass1));
			pads.put(R.id.bass2,
					new SoundPad(PadType.TYPE_BASS, soundPool.load(context, R.raw.bass2, 1), R.raw.bass2, R.id.bass2));
			pads.put(R.id.bass3,
					new SoundPad(PadType.TYPE_BASS, soundPool.load(context, R.raw.bass3, 1), R.raw.bass3, R.id.bass3));
			pads.put(R.id.bass4,
					new SoundPad(PadType.TYPE_BASS, soundPool.load(context, R.raw.bass4, 1), R.raw.bass4, R.id.bass4));
			pads.put(R.id.bass5,
					new SoundPad(PadType.TYPE_BASS, soundPool.load(context, R.raw.bass5, 1), R.raw.bass5, R.id.bass5));

			pads.put(R.id.loop0,
					new SoundPad(PadType.TYPE_LOOP, soundPool.load(context, R.raw.loop0, 1), R.raw.loop0, R.id.loop0));
			pads.put(R.id.loop1,
					new SoundPad(PadType.TYPE_LOOP, soundPool.load(context, R.raw.loop1, 1), R.raw.loop1, R.id.loop1));
			pads.put(R.id.loop2,
					new SoundPad(PadType.TYPE_LOOP, soundPool.load(context, R.raw.loop2, 1), R.raw.loop2, R.id.loop2));
			pads.put(R.id.loop3,
					new SoundPad(PadType.TYPE_LOOP, soundPool.load(context, R.raw.loop3, 1), R.raw.loop3, R.id.loop3));
			pads.put(R.id.loop4,
					new SoundPad(PadType.TYPE_LOOP, soundPool.load(context, R.raw.loop4, 1), R.raw.loop4, R.id.loop4));
			pads.put(R.id.loop5,
					new SoundPad(PadType.TYPE_LOOP, soundPool.load(context, R.raw.loop5, 1), R.raw.loop5, R.id.loop5));

			pads.put(R.id.synth0,
					new SoundPad(PadType.TYPE_SYNTH, soundPool.load(context, R.raw.synth0, 1), R.raw.synth0, R.id.synth0));
			pads.put(R.id.synth1,
					new SoundPad(PadType.TYPE_SYNTH, soundPool.load(context, R.raw.synth1, 1), R.raw.synth1, R.id.synth1));
			pads.put(R.id.synth2,
					new SoundPad(PadType.TYPE_SYNTH, soundPool.load(context, R.raw.synth2, 1), R.raw.synth2, R.id.synth2));
			pads.put(R.id.synth3,
					new SoundPad(PadType.TYPE_SYNTH, soundPool.load(context, R.raw.synth3, 1), R.raw.synth3, R.id.synth3));
			pads.put(R.id.synth4,
					new SoundPad(PadType.TYPE_SYNTH, soundPool.load(context, R.raw.synth4, 1), R.raw.synth4, R.id.synth4));
			pads.put(R.id.synth5,
					new SoundPad(PadType.TYPE_SYNTH, soundPool.load(context, R.raw.synth5, 1), R.raw.synth5, R.id.synth5));

			pads.put(R.id.percission0,
					new SoundPad(PadType.TYPE_PERCISSION, soundPool.load(context, R.raw.percission0, 1), R.raw.percission0, R.id.percission0));
			pads.put(R.id.percission1,
					new SoundPad(PadType.TYPE_PERCISSION, soundPool.load(context, R.raw.percission1, 1), R.raw.percission1, R.id.percission1));
			pads.put(R.id.percission2,
					new SoundPad(PadType.TYPE_PERCISSION, soundPool.load(context, R.raw.percission2, 1), R.raw.percission2, R.id.percission2));
			pads.put(R.id.percission3,
					new SoundPad(PadType.TYPE_PERCISSION, soundPool.load(context, R.raw.percission3, 1), R.raw.percission3, R.id.percission3));
			pads.put(R.id.percission4,
					new SoundPad(PadType.TYPE_PERCISSION, soundPool.load(context, R.raw.percission4, 1), R.raw.percission4, R.id.percission4));
			pads.put(R.id.percission5,
					new SoundPad(PadType.TYPE_PERCISSION, soundPool.load(context, R.raw.percission5, 1), R.raw.percission5, R.id.percission5));

			pads.put(R.id.melodic0,
					new SoundPad(PadType.TYPE_MELODIC, soundPool.load(context, R.raw.melodic0, 1), R.raw.melodic0, R.id.melodic0));
			pads.put(R.id.melodic1,
					new SoundPad(PadType.TYPE_MELODIC, soundPool.load(context, R.raw.melodic1, 1), R.raw.melodic1, R.id.melodic1));
			pads.put(R.id.melodic2,
					new SoundPad(PadType.TYPE_MELODIC, soundPool.load(context, R.raw.melodic2, 1), R.raw.melodic2, R.id.melodic2));
			pads.put(R.id.melodic3,
					new SoundPad(PadType.TYPE_MELODIC, soundPool.load(context, R.raw.melodic3, 1), R.raw.melodic3, R.id.melodic3));
			pads.put(R.id.melodic4,
					new SoundPad(PadType.TYPE_MELODIC, soundPool.load(context, R.raw.melodic4, 1), R.raw.melodic4, R.id.melodic4));
			pads.put(R.id.melodic5,
					new SoundPad(PadType.TYPE_MELODIC, soundPool.load(context, R.raw.melodic5, 1), R.raw.melodic5, R.id.melodic5));

			pads.put(R.id.lead0,
					new SoundPad(PadType.TYPE_LEAD, soundPool.load(context, R.raw.lead0, 1), R.raw.lead0, R.id.lead0));
			pads.put(R.id.lead1,
					new SoundPad(PadType.TYPE_LEAD, soundPool.load(context, R.raw.lead1, 1), R.raw.lead1, R.id.lead1));
			pads.put(R.id.lead2,
					new SoundPad(PadType.TYPE_LEAD, soundPool.load(context, R.raw.lead2, 1), R.raw.lead2, R.id.lead2));
			pads.put(R.id.lead3,
					new SoundPad(PadType.TYPE_LEAD, soundPool.load(context, R.raw.lead3, 1), R.raw.lead3, R.id.lead3));
			pads.put(R.id.lead4,
					new SoundPad(PadType.TYPE_LEAD, soundPool.load(context, R.raw.lead4, 1), R.raw.lead4, R.id.lead4));
			pads.put(R.id.lead5,
					new SoundPad(PadType.TYPE_LEAD, soundPool.load(context, R.raw.lead5, 1), R.raw.lead5, R.id.lead5));

			pads.put(R.id.vocal0,
					new SoundPad(PadType.TYPE_VOCAL, soundPool.load(context, R.raw.vocal0, 1), R.raw.vocal0, R.id.vocal0));
			pads.put(R.id.vocal1,
					new SoundPad(PadType.TYPE_VOCAL, soundPool.load(context, R.raw.vocal1, 1), R.raw.vocal1, R.id.vocal1));
			pads.put(R.id.vocal2,
					new SoundPad(PadType.TYPE_VOCAL, soundPool.load(context, R.raw.vocal2, 1), R.raw.vocal2, R.id.vocal2));
			pads.put(R.id.vocal3,
					new SoundPad(PadType.TYPE_VOCAL, soundPool.load(context, R.raw.vocal3, 1), R.raw.vocal3, R.id.vocal3));
			pads.put(R.id.vocal4,
					new SoundPad(PadType.TYPE_VOCAL, soundPool.load(context, R.raw.vocal4, 1), R.raw.vocal4, R.id.vocal4));
			pads.put(R.id.vocal5,
					new SoundPad(PadType.TYPE_VOCAL, soundPool.load(context, R.raw.vocal5, 1), R.raw.vocal5, R.id.vocal5));
			Logger.log("ElectronicMusicPads:init() end");
		}
	}

	/**
	 * An unknown view id gives a null pad, and the next line then throws, so viewId must be one of
	 * the loaded pad ids.
	 */
	public void playPad(int viewId) {
		SoundPad pad = pads.get(viewId);
		// Exclusive groups allow one sounding pad at a time: pressing drum2 first stops any other
		// drum. Synth and vocal pads stack.
		if (isExclusiveType(pad.getType())) {
			stopPadsOfType(pad.getType());
		}
		// Pad volume is a percentage; 75 becomes 0.75 on both channels.
		float v = pad.getVolume() / 100.0f;
		// Plays with priority 0, the pad's loop mode (-1 repeats until stopped, 0 plays once) and
		// rate 1.0. The returned id replaces any earlier one, so for stacked pads only the latest
		// press is tracked.
		pad.setStreamId(soundPool.play(pad.getSoundId(),
										v, v,
										0,
										pad.getLoopMode(),
										1.0f));
		// Loop mode -1 marks the record as looping, which keeps it out of pruneOldStreams.
		addStream(new StreamRecord(pad.getResourceId(),
				pad.getStreamId(),
				System.currentTimeMillis(),
				pad.getLoopMode() == -1,
				pad.getVolume()));
	}

	public void stopPad(int viewId) {
		SoundPad pad = pads.get(viewId);
		// Stream id -1 means the pad is not playing, so a second stop does nothing.
		if (pad.getStreamId() != -1) {
			soundPool.stop(pad.getStreamId());
			// Runs before the id is reset, since releaseStream matches records by that id.
			releaseStream(pad.getStreamId());
			pad.setStreamId(-1);
		}
	}

	/**
	 * The stored volume changes even while the pad is silent and applies to the next play. A live
	 * stream is re-leveled at once, and the change is logged as a volume step or, while recording,
	 * as a track gain.
	 */
	public void setPadVolume(SoundPad pad, int vol) {
		pad.setVolume(vol);
		if (pad.getStreamId() != -1) {
			float v = pad.getVolume() / 100.0f;
			soundPool.setVolume(pad.getStreamId(), v, v);
			if (recorder == null) {
				for (StreamRecord r : activeStreams) {
					if (r.getStreamId() == pad.getStreamId()) {
						r.addVolume(vol);
						break;
					}
				}
			} else {
				recorder.setTrackGain(pad.getStreamId(), vol);
			}
		}
	}

	/**
	 * Drops the singleton so the next getInstance starts from an empty manager; pads taken from
	 * this instance belong to the released pool.
	 */
	public void release() {
		if (soundPool != null)
			soundPool.release();

		instance = null;
	}

	public void startRecording() {
		// Pruning first keeps one-shots older than eight seconds out of the recording's starting
		// set.
		pruneOldStreams();
		// From here on, addStream, releaseStream and setPadVolume go to this recorder.
		recorder = new Recorder(System.currentTimeMillis(), activeStreams);
	}

	/**
	 * Stops every pad. Stream ids still at -1 are passed to stop as well. Then the recorder
	 * is told to stop at the current time. A recording must have been started, or the recorder is null.
	 */
	public void stopRecording(Recorder.ExportListener listener) {
		for (SoundPad pad : pads.values()) {
			soundPool.stop(pad.getStreamId());
			pad.setStreamId(-1);
		}

		// Emptied so that the next session starts with no active streams.
		activeStreams.clear();
		recorder.stopAt(System.currentTimeMillis(), listener);
	}

	/**
	 * Needs the recorder left by startRecording; clearing it afterwards sends new streams back to
	 * activeStreams.
	 */
	public void finishRecording(Recorder.ExportCallback callback, String title, boolean fadeInOut) {
		recorder.exportRecording(callback, title, fadeInOut);
		recorder = null;
	}

	public void cancelRecording() {
		// With no recording under way, this only leaves recorder null.
		if (recorder != null) {
			recorder.deleteTempFile();
		}
		recorder = null;
	}

	/**
	 * Synchronized so that two threads cannot build two managers on first use.
	 */
	public static synchronized PadManager getInstance() {
		if (instance == null) {
			instance = new PadManager();
		}
		return instance;
	}

	public List<SoundPad> getPads() {
		// A fresh list in load order, so callers can change it without touching the map.
		List<SoundPad> list = new ArrayList<>();
		list.addAll(pads.values());
		return list;
	}

	public SoundPad getPad(int viewId) {
		return pads.get(viewId);
	}

	/**
	 * Outside a recording, the first record with this id is dropped; during one, the recorder is
	 * told the track ended now.
	 */
	private void releaseStream(int streamId) {
		if (recorder == null) {
			List<StreamRecord> toRemove = new ArrayList<>();
			for (StreamRecord streamRecord : activeStreams) {
				if (streamRecord.getStreamId() == streamId) {
					toRemove.add(streamRecord);
					break;
				}
			}

			activeStreams.removeAll(toRemove);
		} else {
			recorder.endTrack(streamId, System.currentTimeMillis());
		}
	}

	/**
	 * Adding a one-shot also prunes the list, so the list holds only recent presses plus running
	 * loops.
	 */
	private void addStream(StreamRecord streamRecord) {
		if (recorder == null) {
			activeStreams.add(streamRecord);
			if (!streamRecord.isLooping())
				pruneOldStreams();
		} else {
			recorder.addClip(streamRecord);
		}
	}

	/**
	 * Keeps looping records and drops one-shots that started more than 8000 ms ago. A clip started
	 * at 1000 is kept at 9000 and dropped at 9001.
	 */
	private void pruneOldStreams() {
		List<StreamRecord> toRemove = new ArrayList<>();
		for (StreamRecord streamRecord : activeStreams) {
			if (!streamRecord.isLooping())
				if ((System.currentTimeMillis() - streamRecord.getStartTime()) > 1000 * 8) {
					toRemove.add(streamRecord);
				}
		}
		activeStreams.removeAll(toRemove);
	}

	/**
	 * Stops every playing pad of the type and clears its stream id. count tallies the matching
	 * pads, and the scan ends once count passes five, which, with six pads per type loaded, is
	 * right after the sixth.
	 */
	private void stopPadsOfType(SoundPad.PadType type) {
		int count = 0;
		for (SoundPad pad : pads.values()) {
			if (pad.getType() == type) {
				if (pad.getStreamId() != -1) {
					soundPool.stop(pad.getStreamId());
					releaseStream(pad.getStreamId());
					pad.setStreamId(-1);
				}
				count += 1;
			}
			if (count > 5) {
				break;
			}
		}
	}

	/**
	 * Six of the eight types are exclusive; synth and vocal, which also play once, may overlap.
	 */
	private boolean isExclusiveType(SoundPad.PadType type) {
		return type == SoundPad.PadType.TYPE_BASS || type == SoundPad.PadType.TYPE_DRUM
				|| type == SoundPad.PadType.TYPE_LOOP || type == SoundPad.PadType.TYPE_LEAD
				|| type == SoundPad.PadType.TYPE_MELODIC || type == SoundPad.PadType.TYPE_PERCISSION;
	}

	/**
	 * True once loadSounds has filled the map; pads is set in the constructor and never
	 * reassigned.
	 */
	public boolean isLoaded() {
		return pads != null && pads.size() > 0;
	}
}
