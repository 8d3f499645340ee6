/*
 * Turns an audio file and a still image into an mp4. The audio is first decoded to a temporary PCM
 * file beside the output. A single loop then feeds PCM to an AAC encoder and the same NV12 frame
 * to an H.264 encoder until each has emitted end of stream. Both Track objects share one
 * MediaMuxer, which starts only once each track has reported its output format, so drain holds
 * back a track that is ready early. The finally block closes the PCM stream, deletes the temporary
 * file and releases the codecs and the muxer on success or failure.
 */
package com.alrovik.karthusorianna.recorder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.alrovik.karthusorianna.codec.decoder.AudioDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Makes an mp4 from an audio file and a still picture (MediaCodec + MediaMuxer, API 18): the audio
 * is decoded to 16-bit stereo PCM and encoded to AAC, the picture is encoded once per frame as
 * H.264 at a low frame rate for the audio's whole length. Runs on the caller's (background) thread.
 */
public class AudioToVideoEncoder {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int FRAME_RATE = 1;
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps alternating between the two encoders
     * instead of blocking on one.
     */
    private static final long TIMEOUT_US = 10000;

    private final String audioPath;
    private final Bitmap image;
    private final String videoPath;
    private MediaMuxer muxer;
    private boolean muxerStarted;
    private Track audio;
    private Track video;

    public AudioToVideoEncoder(String audioPath, Bitmap image, String videoPath) {
        this.audioPath = audioPath;
        this.image = image;
        this.videoPath = videoPath;
    }

    public void encode() throws Exception {
        // 先把音频解码成 PCM 临时文件（解码失败时文件不存在，下面打开时抛出异常）
        File pcmFile = new File(videoPath + ".pcm");
        InputStream pcm = null;
        try {
            FileInputStream audioIn = new FileInputStream(audioPath);
            try {
                // The PCM layout must match the 2-bytes-per-sample, CHANNELS-channel arithmetic
                // that every timestamp below relies on.
                new AudioDecoder(2, CHANNELS, SAMPLE_RATE).decodeDescriptor(audioIn.getFD(), pcmFile.getPath(), 0, new File(audioPath).length());
            } finally {
                audioIn.close();
            }
            pcm = new BufferedInputStream(new FileInputStream(pcmFile));
            // For example, 441000 PCM bytes are 110250 frames, which gives 2500000 us (2.5 s).
            long durationUs = pcmFile.length() / (2 * CHANNELS) * 1000000L / SAMPLE_RATE;
            // H.264 编码器要求宽高为 16 的倍数，多出的边缘裁掉
            int width = image.getWidth() / 16 * 16, height = image.getHeight() / 16 * 16;
            byte[] frame = toNV12(image, width, height);

            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, CHANNELS);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            // The frame is built as NV12, so the encoder is asked for the semi-planar colour
            // format.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            audio = new Track(audioFormat);
            video = new Track(videoFormat);

            long pcmBytes = 0;
            int frameIndex = 0;
            boolean lastFrameQueued = false;
            // Grows to the largest input buffer seen and is then reused, so a new array is made
            // only when a bigger buffer appears.
            byte[] chunk = new byte[0];
            while (!audio.done || !video.done) {
                // Once EOS is queued, no more input is requested; the loop goes on only to drain
                // output.
                int i = audio.inputEnded ? -1 : audio.codec.dequeueInputBuffer(TIMEOUT_US);
                if (i >= 0) {
                    ByteBuffer buffer = audio.inputs[i];
                    buffer.clear();
                    if (chunk.length < buffer.capacity()) {
                        chunk = new byte[buffer.capacity()];
                    }
                    // A short read is fine; n is -1 only at the end of the file, which ends the
                    // audio input.
                    int n = pcm.read(chunk, 0, buffer.capacity());
                    // 时间戳按已送入的采样数计算
                    long timeUs = pcmBytes / (2 * CHANNELS) * 1000000L / SAMPLE_RATE;
                    if (n > 0) {
                        buffer.put(chunk, 0, n);
                        audio.codec.queueInputBuffer(i, 0, n, timeUs, 0);
                        pcmBytes += n;
                    } else {
                        audio.codec.queueInputBuffer(i, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        audio.inputEnded = true;
                    }
                }
                i = video.inputEnded ? -1 : video.codec.dequeueInputBuffer(TIMEOUT_US);
                if (i >= 0) {
                    // 同一帧画面反复送入，最后一帧正好落在音频结束处，随后发送 EOS
                    long timeUs = Math.min(frameIndex++ * 1000000L / FRAME_RATE, durationUs);
                    if (lastFrameQueued) {
                        video.codec.queueInputBuffer(i, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        video.inputEnded = true;
                    } else {
                        ByteBuffer buffer = video.inputs[i];
                        buffer.clear();
                        buffer.put(frame);
                        video.codec.queueInputBuffer(i, 0, frame.length, timeUs, 0);
                        lastFrameQueued = timeUs >= durationUs;
                    }
                }
                audio.drain();
                video.drain();
            }
            // Reached only after both tracks have seen EOS on their output, so every encoded
            // sample has been written.
            muxer.stop();
            Log.d("AudioToVideoEncoder", "视频生成成功 " + videoPath + " duration:" + durationUs);
        } finally {
            if (pcm != null) {
                pcm.close();
            }
            pcmFile.delete();
            if (audio != null) {
                audio.codec.release();
            }
            if (video != null) {
                video.codec.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * ARGB → NV12 (YUV420SemiPlanar, BT.601): a Y plane, then one interleaved U/V pair per 2x2
     * block.
     */
    private static byte[] toNV12(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        // Chroma starts right after the Y plane; for 640 x 480 it starts at 307200, and the buffer
        // is 460800 bytes.
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Studio range: white (255, 255, 255) gives Y 235, and U and V of 128.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, not an average, with U
                // before V as NV12 orders them.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /**
     * One encoder and its muxer track.
     */
    private class Track {
        final MediaCodec codec;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * Array-style codec buffers; outputs is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
         */
        ByteBuffer[] inputs;
        ByteBuffer[] outputs;
        /**
         * Stays -1 until the codec reports its output format and the track is added to the muxer.
         */
        int trackIndex = -1;
        /**
         * inputEnded means EOS was queued on input, and done means EOS came out; the main loop
         * ends only when both tracks are done.
         */
        boolean inputEnded;
        boolean done;

        Track(MediaFormat format) throws IOException {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            inputs = codec.getInputBuffers();
            outputs = codec.getOutputBuffers();
        }

        /*
         * 取出已编码的数据写入 muxer；两条轨道都加入 muxer 之前，已拿到格式的一方先不取数据
         */
        void drain() {
            while (!done && (trackIndex < 0 || muxerStarted)) {
                int i = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (i == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                } else if (i == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputs = codec.getOutputBuffers();
                } else if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Each track adds itself when its format arrives, and the second to arrive
                    // starts the muxer, since MediaMuxer needs every track added before start and
                    // before any write.
                    trackIndex = muxer.addTrack(codec.getOutputFormat());
                    if (audio.trackIndex >= 0 && video.trackIndex >= 0) {
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (i >= 0) {
                    // 编码配置数据（csd）已在输出格式里，不写入 muxer
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer buffer = outputs[i];
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIndex, buffer, info);
                    }
                    // EOS can arrive on an empty buffer, so done is set whether or not data was
                    // written; the buffer then goes back to the codec.
                    done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(i, false);
                }
            }
        }
    }
}
