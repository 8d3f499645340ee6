/*
 * Mixes several audio clips into a temporary raw PCM file (16-bit stereo at 44.1 kHz, native byte
 * order), and later exports that file as WAV or MP3. Each clip becomes a Track aligned to the
 * recording's start time. A single writer loop on the app executor builds the mix one 1024-byte
 * frame at a time: it takes a snapshot of the track list, reads one chunk per track, scales the
 * chunk by the clip's volume envelope, mixes the chunks and buffers the result. The handler paces
 * the loop by raising frameTarget each second, and stopAt fixes the final target so the loop
 * drains and closes the file. Outcomes come back as handler messages: 2 or 4 go to ExportListener,
 * and 3 carries the output path (or null) to ExportCallback.
 */
package com.alrovik.karthusorianna.recorder;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;

import com.czt.mp3recorder.util.LameUtil;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;
import com.alrovik.karthusorianna.audio.RecordBufferSizer;
import com.alrovik.karthusorianna.audio.pcm.PcmConverter;
import com.alrovik.karthusorianna.audio.pcm.exception.ConversionException;
import com.alrovik.karthusorianna.codec.wav.WavHeaderWriter;
import com.alrovik.karthusorianna.codec.decoder.AudioDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Recorder {

    /**
     * Set by stopAt. The handler calls it when the writer reports success (2) or failure (4).
     */
    private ExportListener listener;
    /**
     * Set by exportRecording. The handler gives it the exported path, or null.
     */
    private ExportCallback callback;
    /**
     * Path of the raw mix. writeLoop sets it before writing anything and clears it to null if
     * writing or closing fails. Export and deleteTempFile treat null as "nothing recorded".
     */
    private String tempPath;

    /**
     * Reference time in milliseconds. Every ms-to-frame conversion in this class measures from it.
     */
    private long startTime = 0;
    /**
     * 0 means the recording is open-ended. Any other value makes the writer finish once it reaches
     * frameTarget.
     */
    private long stopTime = 0;
    // number of 1024-byte frames the writer may produce
    private AtomicInteger frameTarget = new AtomicInteger();

    /**
     * Written by callers (add, end, gain) and by the writer (removing finished tracks). Every
     * access goes through tracksLock.
     */
    private List<Track> tracks = new ArrayList<>();
    private final Object tracksLock = new Object();
    private long syncOffset = 0;
    private long clock = 0;

    /**
     * While true, the handler stops raising frameTarget, and the writer blocks on pauseLock after
     * each frame until that lock is notified.
     */
    private boolean paused = false;
    private final Object pauseLock = new Object();

    /**
     * Running gain used by the mixer. It starts at 1, drops when a sum clips and creeps back
     * toward 1. It carries over from frame to frame.
     */
    private double gain = 1;
    /**
     * Becomes true when the writer is first scheduled. It is never reset, so later calls only wake
     * the loop.
     */
    private AtomicBoolean writing = new AtomicBoolean(false);
    private final Object writeLock = new Object();
    /**
     * Ticks (1) and writer or export results (2, 3, 4) all pass through this handler, so listener
     * and callback calls run on its thread.
     */
    private RecorderHandler handler;

    /**
     * The handler gets its first tick one second after construction. Each tick adds a second's
     * worth of frames to frameTarget and wakes the writer, for as long as stopTime stays 0.
     */
    Recorder(long startTime, List<StreamRecord> streamRecords) {
        this.startTime = startTime;
        // Tracks are loaded before the first tick is posted, so the first frames the writer
        // produces can already include them.
        loadTracks(streamRecords);
        this.frameTarget.set(0);
        // The handler is created with no explicit Looper, so it binds to the constructing thread's
        // Looper. That thread must have one, or Android throws at construction.
        handler = new RecorderHandler(this);
        handler.sendEmptyMessageDelayed(1, 1000L);
    }

    /**
     * Ends only the first track whose clip id matches. An unknown id changes nothing. The track
     * turns endTime into an endFrame, after which readChunk returns null and the writer drops it.
     */
    void endTrack(int clipId, long endTime) {
        synchronized (tracksLock) {
            for (Track track : tracks) {
                if (track.getClipId() == clipId) {
                    track.setEndTime(endTime);
                    return;
                }
            }
        }
    }

    /**
     * The track is aligned to startTime outside the lock and then added under it. The writer picks
     * it up with its next per-frame snapshot. A clip that starts after startTime stays silent
     * until the writer's frame reaches its skip.
     */
    void addClip(StreamRecord clip) {
        Track track = new Track(clip);
        track.seekTo(startTime);
        synchronized (tracksLock) {
            tracks.add(track);
        }
    }

    /**
     * Only the first matching track is changed. The value goes to the clip's volume data, which
     * getLevel reads again on every later frame, so the change applies from the next chunk onward.
     */
    void setTrackGain(int clipId, int volume) {
        synchronized (tracksLock) {
            for (Track track : tracks) {
                if (track.getClipId() == clipId) {
                    track.setGain(volume);
                    return;
                }
            }
        }
    }

    /**
     * Fixes the end of the recording and lets the writer run to it. A non-zero stopTime is what makes
     * writeLoop stop and close the file instead of waiting.
     */
    void stopAt(long stopTime, ExportListener listener) {
        // The listener is stored before the writer can be released to finish, so a success or
        // error message always finds it set.
        this.listener = listener;
        // milliseconds -> 16-bit stereo bytes at 44.1 kHz -> 1024-byte frames
        frameTarget.set((int) (((double) stopTime - syncOffset - startTime) / 1000.0 * 44100.0) * 2 * 2 / 1024 + 1);
        // stopTime is set after the target, so once the writer sees a non-zero stopTime the final
        // frame count is already in place. Example: a stop 10 s after startTime gives 441000
        // samples, 1764000 bytes and 1722 whole frames, so the target is 1723 and the writer
        // writes frames 0 to 1722.
        this.stopTime = stopTime;
        // On the first call this starts the writer; after that it wakes a writer waiting on
        // writeLock so the writer can see the new stopTime.
        scheduleWrite();

    }

    /**
     * Runs on the app executor. The format is chosen by the file name's suffix, ".wav" or ".mp3".
     * Both converters delete the temp file whether they succeed or not, so each recording can be
     * exported once.
     */
    public void exportRecording(ExportCallback callback, String fileName, boolean fadeout) {
        this.callback = callback;
        ElectronicMusicPadsApp.getExecutor().execute(() -> {
            // The output goes into the app's audio directory under the given file name, replacing
            // any file with that name.
            String outputPath = AudioPaths.getAudiosDir(ElectronicMusicPadsApp.getAppContext()) + File.separator + fileName;
            try {
                if (tempPath != null) {
                    if (fileName.endsWith(".wav")) {
                        convertToWav(new File(outputPath), new File(tempPath), fadeout);
                    } else if (fileName.endsWith(".mp3")) {
                        encodeMp3(new File(outputPath), new File(tempPath), fadeout);
                    }
                } else {
                    // With no temp file (the writer never ran, or it failed), the callback
                    // receives null.
                    outputPath = null;
                }

            } catch (IOException e) {
                e.printStackTrace();
                outputPath = null;
            } finally {
                // Sent from finally, so the callback fires exactly once per export, with the path
                // on success or null after an IOException.
                Message message = handler.obtainMessage();
                message.what = 3;
                message.obj = outputPath;
                message.sendToTarget();
            }
        });
    }

    /**
     * Discards a recording that will not be exported. The result of delete is ignored.
     */
    public void deleteTempFile() {
        if (tempPath != null) {
            File tempFile = new File(tempPath);
            tempFile.delete();
        }
    }


    /**
     * Each track is aligned to startTime before it is added, so its skip and lag are fixed before
     * the writer first reads it.
     */
    private void loadTracks(List<StreamRecord> streamRecords) {
        for (StreamRecord streamRecord : streamRecords) {
            Track track = new Track(streamRecord);
            track.seekTo(startTime);
            synchronized (tracksLock) {
                tracks.add(track);
            }
        }
    }

    /**
     * writing is set true here, by the call that launches the loop, so only one loop is ever
     * started.
     */
    private void scheduleWrite() {
        // getAndSet makes the check and the claim a single atomic step, so two callers cannot both
        // launch writeLoop.
        if (!writing.getAndSet(true)) {
            ElectronicMusicPadsApp.getExecutor().execute(() -> writeLoop());
        } else {
            synchronized (writeLock) {
                // Wakes the writer if it has caught up with frameTarget and is waiting on
                // writeLock.
                writeLock.notifyAll();
            }
        }
    }


    /**
     * Produces one 1024-byte frame per pass, so the file ends up with exactly frameTarget frames
     * once stopTime is set. Tracks are read outside tracksLock, using a snapshot. An IOException
     * from the file or from a track ends the loop, and message 4 is sent.
     */
    private void writeLoop() {
        FileOutputStream tempStream = null;
        FileChannel fileChannel = null;
        // 1761280 bytes is 1720 frames of 1024 bytes, a little under 10 s of stereo audio. Because
        // the capacity is a whole number of frames, a frame always fits before the buffer fills.
        ByteBuffer buffer = ByteBuffer.allocate(1761280);
        // Recorder-wide frame counter. It is compared with each track's skip and with frameTarget.
        int frame = 0;
        writing.set(true);
        List<Short[]> framesData;
        List<Track> tracksCopy;
        List<Track> tracksToRemove;
        short[] mixedFrame;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            // The name is the app name plus the current local time, so recordings started in
            // different seconds get different temp files.
            String filename = ElectronicMusicPadsApp.getAppContext().getString(R.string.app_name_common)  + "_" + simpleDateFormat.format(new Date()) + ".temp";
            tempPath = AudioPaths.getRecordTempDir(ElectronicMusicPadsApp.getAppContext()) + File.separator + filename;
            tempStream = new FileOutputStream(tempPath);
            fileChannel = tempStream.getChannel();

            while (true) {

                byte[] mixedBytes = null;

                // Starts as zeros, so a frame with no contributing track is written as silence and
                // the timeline stays continuous.
                mixedFrame = new short[512];
                tracksCopy = new ArrayList<>();
                // The list is copied under the lock so that adding a clip during a pass cannot
                // disturb this iteration.
                synchronized (tracksLock) {
                    tracksCopy.addAll(tracks);
                }

                tracksToRemove = new ArrayList<>();
                framesData = new ArrayList<>();

                for (Track track : tracksCopy) {
                    // Tracks whose clip starts later contribute nothing yet. They are neither read
                    // nor removed.
                    if (frame < track.getSkip()) {
                        continue;
                    }

                    // Returns null once the clip is used up or past its end. An IOException here
                    // aborts the whole recording.
                    byte[] decompressedBytes = track.readChunk();

                    if (decompressedBytes != null) {
                        // The chunk is scaled by the clip's volume at this frame's time before
                        // mixing.
                        framesData.add(decodeScaled(decompressedBytes, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN, track.getLevel()));
                    } else {
                        tracksToRemove.add(track);
                    }

                }

                if (tracksToRemove.size() > 0) {
                    synchronized (tracksLock) {
                        // Removal uses the snapshot's references, so tracks added during this pass
                        // stay in the list.
                        tracks.removeAll(tracksToRemove);
                    }
                }

                if (framesData.size() > 0) {
                    // With no contributing track, the silent frame from above is kept.
                    mixedFrame = mixFrames(framesData);
                }

                mixedBytes = PcmConverter.toBytes(mixedFrame, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

                if (buffer.remaining() >= mixedBytes.length) {
                    buffer.put(mixedBytes);
                    mixedBytes = null;
                }
                // Once the buffer is full, rewind sets the position back to 0 with the limit still
                // at capacity, so the whole buffer is written. The second rewind starts refilling
                // from 0.
                if (!buffer.hasRemaining()) {
                    buffer.rewind();
                    fileChannel.write(buffer);
                    tempStream.flush();
                    buffer.rewind();
                }

                if (mixedBytes != null)
                    buffer.put(mixedBytes);

                frame++;

                // While under the target, the loop goes straight on to the next frame.
                if (frameTarget.get() > frame) {
                } else if (stopTime != 0) {
                    if (buffer.position() > 0) {
                        // flip limits the write to the bytes buffered since the last full flush.
                        // The channel is closed and nulled so finally does not close it again.
                        buffer.flip();
                        fileChannel.write(buffer);
                        tempStream.flush();
                        buffer.rewind();
                        fileChannel.close();
                        fileChannel = null;
                    }
                    break;
                } else {
                    // Open-ended recording that has caught up with the allowance waits here for
                    // the next tick or for stopAt. stopTime is checked again under the lock, so
                    // a stopAt that ran since the check above is not missed.
                    synchronized (writeLock) {
                        try {
                            if (stopTime == 0) writeLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Checked after each frame, so a pause takes effect at a frame boundary.
                if (paused) {

                    synchronized (pauseLock) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Clearing the path makes exportRecording report null, and makes the message below 4.
            tempPath = null;
            e.printStackTrace();
        } finally {
            buffer.clear();
            try {
                if (tempStream != null) {
                    tempStream.close();
                }
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any failure to close the file also counts as a failed recording.
                tempPath = null;
            }
            Message message = handler.obtainMessage();

            // 2 means the temp file is complete; 4 means there is nothing usable.
            if (tempPath == null) {
                message.what = 4;
            } else {
                message.what = 2;
            }
            message.sendToTarget();
        }

    }


    /**
     * Turns a byte chunk into boxed samples, multiplying each by gain and truncating the result to
     * short. The result is Short[] to match the list that mixFrames takes.
     */
    private static Short[] decodeScaled(byte[] bytes, boolean bigEndian, float gain) {
        if (bytes == null) {
            return null;
        } else {
            // An odd trailing byte would be dropped; readChunk always supplies 1024 bytes, giving
            // 512 samples.
            Short[] frameBuffer = new Short[bytes.length / 2];
            for (int i = 0; i < frameBuffer.length; i++) {
                int sample = PcmConverter.toShort(bytes[i * 2], bytes[i * 2 + 1], bigEndian);

                sample = (int) (sample * gain);
                frameBuffer[i] = (short) sample;
            }
            return frameBuffer;
        }
    }


    // Sums the tracks sample by sample; on clipping the gain is lowered and then slowly recovers towards 1.
    private short[] mixFrames(List<Short[]> data) {
        short[] mixed = new short[512];
        int val;

        for (int i = 0; i < 512; i++) {
            // val is an int, so each scaled addition is truncated toward zero by the compound
            // assignment.
            val = 0;
            // A lone track is copied as it is. It bypasses the running gain and the clipping
            // checks and leaves gain unchanged.
            if (data.size() == 1) {
                mixed[i] = data.get(0)[i];
            } else {
                for (Short[] track : data) {
                    // Each track is scaled once by gain as it is added. gain is a field and
                    // persists between frames.
                    val += track[i] * gain;
                    if (val > 32767) {
                        // Lowers gain so this sum lands exactly on the limit. Example: a sum of
                        // 40000 at gain 1 sets gain to about 0.819.
                        gain *= 32767.0 / val;
                        val = 32767;
                    }

                    if (val < -32768) {
                        // Mirrors the positive case. Example: a sum of -40000 at gain 1 gives gain
                        // 32768/40000, about 0.819, and val -32768.
                        gain *= -32768.0 / val;
                        val = -32768;
                    }

                    if (gain < 1) {
                        // Each addition closes 1/32 of the gap to 1. Example: gain 0.8192 becomes
                        // 0.8192 + 0.1808/32, about 0.8248.
                        gain += (1.0 - gain) / 32.0;
                    }
                }
                mixed[i] = (short) val;
            }
        }
        return mixed;
    }


    /**
     * Writes a WAV header for 44.1 kHz stereo, then copies the raw file in one-second chunks,
     * optionally fading. Every stream is closed, and the temp file is deleted, even on failure.
     * The last close error is rethrown.
     */
    private void convertToWav(File wavFile, File tempFile, boolean fadeOut) throws IOException {
        FileOutputStream outputStream = null;
        FileInputStream inFile = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        ByteBuffer byteBuf = null;
        try {
            outputStream = new FileOutputStream(wavFile);
            inFile = new FileInputStream(tempFile);
            inChannel = inFile.getChannel();
            outChannel = outputStream.getChannel();
            long totalBytes = inChannel.size();
            // One stereo frame is 4 bytes, so this counts per-channel samples for the header.
            int numberSamples = (int) (totalBytes / 4L);

            // 176400 bytes is one second of 16-bit stereo audio at 44.1 kHz. The first use writes
            // only the header.
            byteBuf = ByteBuffer.allocate(176400);
            byte[] data = new byte[176400];

            byte[] header = WavHeaderWriter.createHeader(44100, 2, numberSamples);
            byteBuf.put(header);

            byteBuf.flip();
            outChannel.write(byteBuf);

            // Fades last 2 s (352800 bytes). A recording under 4 s gets a quarter of its length
            // instead, so the fade-in and fade-out never overlap.
            int fadeoutLength = 352800;
            if (totalBytes < 705600) {
                fadeoutLength = (int) totalBytes / 4;
            }

            long position = 0;
            long fadeOutStart = totalBytes - fadeoutLength;

            // Sample counters kept across chunks: index 0 for fade-in, index 1 for fade-out. An
            // array lets applyFade update them between calls.
            int[] count = new int[2];
            count[0] = 0;
            count[1] = 0;

            long start;
            long end;

            while (true) {
                byteBuf.clear();
                if (inChannel.read(byteBuf) == -1) {
                    break;
                }

                byteBuf.flip();

                // A short read shrinks data to what was read. The smaller array is then kept for
                // any later reads.
                if (byteBuf.remaining() < data.length) {
                    data = new byte[byteBuf.remaining()];
                    byteBuf.get(data);
                } else {
                    byteBuf.get(data);
                }

                // start and end are byte offsets within the raw file, and they locate this chunk
                // against the two fade regions.
                start = position;
                end = start + data.length;

                if (fadeOut) {
                    data = applyFade(start, end, fadeOutStart, count, fadeoutLength, data);
                }

                byteBuf.clear();

                byteBuf.put(data);
                byteBuf.flip();

                outChannel.write(byteBuf);
                position = end;
            }

        } finally {

            // Every resource gets its own try, so one failing close does not stop the others. Only
            // the last error survives to be thrown.
            IOException err = null;

            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    err = e;
                }
                try {
                    outputStream.close();
                } catch (IOException e) {
                    err = e;
                }
            }

            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    err = e;
                }
            }

            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    err = e;
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    err = e;
                }
            }
            if (byteBuf != null) {
                byteBuf.clear();
            }
            // The temporary file is deleted now; the recorder is dropped after its one export.
            tempFile.delete();

            if (err != null) {
                throw err;
            }
        }
    }

    // Fades in the first fadeoutLength bytes and fades out the last fadeoutLength bytes of the stream.
    private byte[] applyFade(long start, long end, long fadeOutStart, int[] count, int fadeoutLength, byte[] data) {
        byte[] fadeData;
        // Fade-in covers the first fadeoutLength bytes. A chunk reaching past that has only its
        // head converted and copied back.
        if (start < fadeoutLength) {
            if (end > fadeoutLength) {
                fadeData = new byte[fadeoutLength - (int) start];
                System.arraycopy(data, 0, fadeData, 0, fadeData.length);
            } else {
                fadeData = data;
            }

            Short[] audio = PcmConverter.toShorts(fadeData, (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
            short[] fadedData = new short[audio.length];

            for (int i = 0; i < audio.length; i++) {
                // fadeoutLength/2 is the number of samples in the fade. Example: with 352800
                // bytes, the divisor is 176400, so the scale is 0.1 at the first sample, 0.55 at
                // sample 88200 and close to 1.0 at the last.
                float scale = 0.1f + count[0] * 0.9f / (fadeoutLength / 2);
                fadedData[i] = (short) (audio[i] * scale);
                count[0]++;
            }

            byte[] outData = PcmConverter.toBytes(fadedData, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            // If only the head was faded, it is copied back over the start of the chunk and the
            // rest is left alone.
            if (outData.length == data.length) {
                data = outData;
            } else {
                System.arraycopy(outData, 0, data, 0, outData.length);
            }
        }
        if (end > fadeOutStart) {
            // The chunk lies wholly inside the fade-out. A chunk longer than the fade has only its
            // last fadeoutLength bytes faded.
            if (start >= fadeOutStart) {
                if (data.length > fadeoutLength) {
                    fadeData = new byte[fadeoutLength];
                    System.arraycopy(data, data.length - fadeoutLength, fadeData, 0, fadeoutLength);
                } else {
                    fadeData = data;
                }
            } else if (start < fadeOutStart && end > fadeOutStart) {
                // The chunk straddles the start of the fade. Example: fadeOutStart 1000000 with a
                // chunk from 882000 to 1058400 gives fadePoint 58400, so the last 58400 bytes are
                // faded.
                long fadePoint = end - fadeOutStart;
                if (data.length > fadePoint) {
                    fadeData = new byte[(int) fadePoint];
                    System.arraycopy(data, data.length - (int) fadePoint, fadeData, 0, (int) fadePoint);
                } else {
                    fadeData = data;
                }
            } else {
                fadeData = null;
            }
            if (fadeData != null) {

                Short[] audio = PcmConverter.toShorts(fadeData, (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
                short[] fadedData = new short[audio.length];

                for (int i = 0; i < audio.length; i++) {
                    // The scale falls from 1 by 1/(fadeoutLength/2) per sample and stops at 0.1.
                    // Example: with 176400 fade samples, it is 0.5 at sample 88200 and stays at
                    // 0.1 from sample 158760 on.
                    float scale = 1 - (float) count[1] / (fadeoutLength / 2);
                    if (scale < 0.1) {
                        scale = 0.1f;
                    }
                    fadedData[i] = (short) (audio[i] * scale);
                    count[1]++;
                }

                byte[] outData = PcmConverter.toBytes(fadedData, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                if (outData.length == data.length) {
                    data = outData;
                } else {
                    // A partial fade covers the tail of the chunk, so it is copied back into the
                    // last bytes.
                    System.arraycopy(outData, 0, data, data.length - outData.length, outData.length);
                }

            }
        }
        return data;
    }

    /**
     * Same chunking, fade rules and cleanup as convertToWav, but each chunk is split into left and
     * right channels and passed to LameUtil. Encoded bytes are written as they are produced.
     */
    private void encodeMp3(File mp3File, File tempFile, boolean fadeOut) throws IOException {
        FileOutputStream outputStream = null;
        FileInputStream inFile = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        ByteBuffer byteBuf = null;
        try {
            outputStream = new FileOutputStream(mp3File);
            inFile = new FileInputStream(tempFile);
            inChannel = inFile.getChannel();
            outChannel = outputStream.getChannel();
            long totalBytes = inChannel.size();

            // LameUtil is set up once before any encode call. Its remaining output is flushed
            // after the last chunk.
            LameUtil.init(44100, 2, 44100, 128, 7);
            // Reused for every encode and for the final flush. Only the byte count returned is
            // copied out each time.
            byte[] mp3buffer = new byte[8480];

            int numberOfSamples = (int) (totalBytes / 4L);
            // The chunk size comes from RecordBufferSizer, not from the one-second size the WAV
            // path uses.
            int bufferSize = RecordBufferSizer.computeBufferSize(44100, RecordBufferSizer.PcmFormat.PCM_16BIT);
            byteBuf = ByteBuffer.allocate(bufferSize);

            byte[] data = new byte[bufferSize];

            int fadeoutLength = 352800;
            if (totalBytes < 705600) {
                fadeoutLength = (int) totalBytes / 4;
            }

            long position = 0;
            long fadeOutStart = totalBytes - fadeoutLength;

            int[] count = new int[2];
            count[0] = 0;
            count[1] = 0;

            long start;
            long end;

            while (true) {
                byteBuf.clear();
                if (inChannel.read(byteBuf) == -1) {
                    break;
                }

                byteBuf.flip();

                if (byteBuf.remaining() < data.length) {
                    data = new byte[byteBuf.remaining()];
                    byteBuf.get(data);
                } else {
                    byteBuf.get(data);
                }

                start = position;
                end = start + data.length;

                if (fadeOut) {
                    data = applyFade(start, end, fadeOutStart, count, fadeoutLength, data);
                }

                // Number of 16-bit values in the chunk. Each channel gets half of them.
                int samplesRead = (data.length / 2);

                short[] samplesL = new short[samplesRead / 2];
                short[] samplesR = new short[samplesRead / 2];

                short sample;

                // interleaved stereo: even samples are left, odd samples are right
                for (int i = 0; i < samplesRead; i++) {

                    sample = PcmConverter.toShort(data[i * 2], data[i * 2 + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                    if (i % 2 == 0) {
                        samplesL[i / 2] = sample;
                    } else {
                        samplesR[i / 2] = sample;
                    }

                }
                // Nothing is written when the encoder returns 0 or a negative count.
                final int encodedBytes = LameUtil.encode(samplesL, samplesR, samplesRead / 2, mp3buffer);

                if (encodedBytes > 0) {
                    ByteBuffer mp3buf = ByteBuffer.allocate(encodedBytes);
                    mp3buf.put(mp3buffer, 0, encodedBytes);
                    mp3buf.flip();
                    outChannel.write(mp3buf);
                }

                position = end;
            }

            // Writes out whatever the encoder still holds after the last chunk.
            final int flushedBytes = LameUtil.flush(mp3buffer);
            if (flushedBytes > 0) {
                ByteBuffer mp3buf = ByteBuffer.allocate(flushedBytes);
                mp3buf.put(mp3buffer, 0, flushedBytes);
                mp3buf.flip();
                outChannel.write(mp3buf);
            }

        } finally {

            IOException err = null;

            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    err = e;
                }
                try {
                    outputStream.close();
                } catch (IOException e) {
                    err = e;
                }
            }

            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    err = e;
                }
            }

            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    err = e;
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    err = e;
                }
            }

            if (byteBuf != null) {
                byteBuf.clear();
            }
            tempFile.delete();
            if (err != null) {
                throw err;
            }
        }
    }

    // Buffer of at least a tenth of a second, rounded up to a multiple of 160 samples.
    private int computeBufferSize() {
        int minbuffersize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, Recorder.PcmEncoding.PCM_16BIT.getEncoding());
        // Example: 2 bytes × 44100 / 10 = 8820 bytes. This is used unless AudioRecord's minimum
        // for mono 16-bit input is larger.
        int desiredBufferSize = Recorder.PcmEncoding.PCM_16BIT.getBytesPerSample() * 44100 / 10;
        if (minbuffersize > desiredBufferSize) {
            desiredBufferSize = minbuffersize;
        }

        int bytesPerInputBuf = desiredBufferSize;
        final int samplesPerInputBuf = bytesPerInputBuf / Recorder.PcmEncoding.PCM_16BIT.getBytesPerSample();
        if (samplesPerInputBuf % 160 != 0) {
            // Example: 8820 bytes is 4410 samples, and 4410 % 160 = 90, so the size rounds up to
            // 28 × 160 = 4480 samples, or 8960 bytes.
            final int closestDivisibleBySamples = (samplesPerInputBuf / 160 + 1) * 160;
            bytesPerInputBuf = closestDivisibleBySamples * Recorder.PcmEncoding.PCM_16BIT.getBytesPerSample();
        }

        return bytesPerInputBuf;
    }


    /**
     * Links each PCM sample width to its AudioFormat encoding constant.
     */
    public enum PcmEncoding {

        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT), PCM_16BIT(2,
                AudioFormat.ENCODING_PCM_16BIT);

        private int bytesPerSample;

        private int encoding;

        PcmEncoding(int bytesPerSample, int audioFormat) {
            this.bytesPerSample = bytesPerSample;
            this.encoding = audioFormat;
        }

        public int getBytesPerSample() {
            return bytesPerSample;
        }

        public int getEncoding() {
            return encoding;
        }
    }


    /**
     * A clip's decoded PCM, read one 1024-byte frame at a time and kept in step with the
     * recorder's frame counter. The whole decoded file is held in memory once first read.
     */
    private static class Track {
        private ByteBuffer buffer;
        private File file;
        private long startTime = 0;
        /**
         * Recorder frames to wait before this clip starts playing.
         */
        private long skip = 0;
        /**
         * Index of the first frame not played. -1 means no end has been set.
         */
        private long endFrame = -1;
        /**
         * Set to skip and advanced once per chunk, so it matches the writer's frame number.
         */
        private long frameIndex = 0;
        /**
         * Frames the clip had already played before the recording started. readChunk starts
         * reading that far in.
         */
        private long lag = 0;
        private long origin = 0;
        private long lastFrame = 0;
        private StreamRecord clip;


        Track(StreamRecord clip) {
            this.clip = clip;
        }

        private void seekTo(long startTime) {
            this.startTime = startTime;
            if (clip.getStartTime() > startTime) {
                // Both offsets use the same ms-to-frame conversion as stopAt, minus one frame.
                skip = (int) (((double) clip.getStartTime() - startTime) / 1000.0 * 44100.0) * 2 * 2 / 1024;
            } else {
                lag = (int) (((double) startTime - clip.getStartTime()) / 1000.0 * 44100.0) * 2 * 2 / 1024;
            }
            // Example: a clip starting 1 s after startTime gives 44100 samples, 176400 bytes and
            // 172 frames, so skip is 171.
            skip = skip > 0 ? skip - 1 : skip;
            lag = lag > 0 ? lag - 1 : lag;
            // Starting at skip keeps frameIndex equal to the writer's frame, because the writer
            // reads this track only from frame skip on.
            frameIndex = skip;
        }

        int getClipId() {
            return clip.getStreamId();
        }

        long getSkip() {
            return skip;
        }

        void setGain(int gain) {
            clip.addVolume(gain);
        }

        void setEndTime(long endTime) {
            this.clip.setEndTime(endTime);
            // Same conversion as stopAt, +1. For a non-looping clip, loading the buffer later in
            // readChunk replaces this value with the clip's natural length.
            endFrame = (int) (((double) clip.getEndTime() - origin - startTime) / 1000.0 * 44100.0) * 2 * 2 / 1024 + 1;
        }

        float getLevel() {
            // Converts the frame back to milliseconds (256 stereo samples per frame). Example:
            // frameIndex 172 is 44032 samples, 998 ms after startTime.
            long currentTime = this.startTime + (long) (frameIndex * 1024.0 / 2.0 / 2.0 * 1000.0 / 44100.0);
            return clip.volumeAt(currentTime) / 100.0f;
        }

        /**
         * Returns 1024 bytes per call until the clip's end, then null. The writer treats null as
         * "remove this track".
         */
        public byte[] readChunk() throws IOException {
            if (file == null) {
                file = cacheResource(clip.getResourceId());

                // A non-looping clip whose lag already passes its length finished before the
                // recording began, so it is dropped at once.
                if (!clip.isLooping() && (lag >= (file.length() / 1024L + 1L))) { //will return null and call RemoveAll on parent
                    return null;
                }
            }


            if ((endFrame == -1) || frameIndex < endFrame) {
                if (buffer == null) {
                    FileInputStream fin = new FileInputStream(file);
                    FileChannel fc = fin.getChannel();
                    if (!clip.isLooping()) {
                        // A non-looping clip ends one frame past its whole-frame length, which
                        // covers a partial last frame, counted from its skip, where frameIndex starts.
                        this.endFrame = skip + (fc.size() / 1024L) + 1L;
                    }
                    buffer = ByteBuffer.allocate((int) fc.size());
                    // Rewinding after the read leaves the position at 0, ready for the chunk reads
                    // below.
                    while (fc.read(buffer) > 0) {
                        buffer.rewind();
                    }
                    fin.close();
                    // Starts playback lag frames in. A looping clip whose lag exceeds its length
                    // wraps. Example: a 10240-byte file with lag 25 starts at 25600 % 10240 =
                    // 5120.
                    if (lag != 0) {
                        long filesize = file.length();
                        if (lag * 1024L <= filesize) {
                            buffer.position((int) lag * 1024);
                        } else if (lag * 1024L > filesize) {
                            buffer.position((int) ((lag * 1024L) % filesize));
                        }
                    }
                }

                byte[] fileData = new byte[1024];
                int bytesToRead = 0;
                // A looping clip keeps wrapping until it has a full 1024 bytes, the tail before the
                // wrap followed by the clip's start. A non-looping clip returns a short chunk whose
                // unread bytes stay zero.
                while (true) {
                    if (!buffer.hasRemaining()) {
                        if (clip.isLooping()) {
                            buffer.rewind();
                        } else {
                            break;
                        }
                    }
                    if (buffer.remaining() > 1024 - bytesToRead) {
                        buffer.get(fileData, bytesToRead, 1024 - bytesToRead);
                        bytesToRead = 1024;
                    } else {
                        int tail = buffer.remaining();
                        buffer.get(fileData, bytesToRead, tail);
                        bytesToRead += tail;
                    }
                    if (bytesToRead < 1024) {
                        continue;
                    } else {
                        break;
                    }
                }

                // Advanced once per returned chunk, short ones included.
                frameIndex++;

                if ((endFrame != -1) && frameIndex >= endFrame) {
                    // The last frame has been handed out. Every later call fails the check above
                    // and returns null.
                    buffer.clear();
                }
                return fileData;

            } else {
                return null;
            }
        }

        // Decodes the raw resource to a cached PCM file on first use.
        private File cacheResource(int id) throws IOException {
            String path = AudioPaths.getPcmPath(id, ElectronicMusicPadsApp.getAppContext());
            File file = new File(path);
            // Decoding happens only once per resource. Later recordings reuse the cached file at
            // the same path.
            if (!file.exists()) {
                AudioDecoder decoder = new AudioDecoder(2, 2, 44100);
                AssetFileDescriptor assetFile = ElectronicMusicPadsApp.getAppContext().getResources().openRawResourceFd(id);
                try {
                    decoder.decodeDescriptor(assetFile.getFileDescriptor(), path, assetFile.getStartOffset(), assetFile.getLength());
                } catch (ConversionException e) {
                    // A conversion failure is only printed. The File is returned whether or not
                    // decoding produced it.
                    e.printStackTrace();
                } finally {
                    assetFile.close();
                }
            }
            return file;
        }
    }

    /**
     * Holds the recorder through a WeakReference, so a pending tick does not keep a discarded
     * recorder alive.
     */
    private static class RecorderHandler extends Handler {

        private WeakReference<Recorder> recorder;

        RecorderHandler(Recorder recorder) {
            this.recorder = new WeakReference<>(recorder);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the recorder has been collected are ignored.
            if (recorder == null || recorder.get() == null) {
                return;
            }
            Recorder mRecorder = recorder.get();
            switch (msg.what) {
                case 2:
                    if (mRecorder.listener != null) {
                        mRecorder.listener.onSuccess();
                    }
                    break;
                case 4:
                    if (mRecorder.listener != null) {
                        mRecorder.listener.onError();
                    }
                    break;
                case 3:
                    String filename = (String) msg.obj;
                    if (mRecorder.callback != null) {
                        mRecorder.callback.onExported(filename);
                    }
                    break;
                case 1:
                    // while recording is open-ended, allow one more second of frames each second
                    if (mRecorder.stopTime == 0) {
                        if (!mRecorder.paused) {
                            // 172 frames is about one second: 44100 × 4 / 1024 is about 172.27.
                            mRecorder.frameTarget.set(mRecorder.frameTarget.get() + 172);
                        }
                        mRecorder.scheduleWrite();
                        // Ticks keep going until stopAt sets stopTime. From then on, frameTarget
                        // is fixed.
                        sendEmptyMessageDelayed(1, 1000L);
                    }
                    break;
            }
        }

    }


    /**
     * Reports how the recording pass ended: whether the temp file is complete or missing.
     */
    public interface ExportListener {
        void onSuccess();
        void onError();
    }

    /**
     * Receives the exported file's path, or null when the export produced nothing.
     */
    public interface ExportCallback {
        void onExported(String filename);
    }

}
