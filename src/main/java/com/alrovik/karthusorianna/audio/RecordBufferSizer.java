/*
 * Works out a mono recording buffer size in bytes for AudioRecord. The result is the larger of the
 * platform minimum and 100 ms of audio, rounded up to a whole multiple of 160 samples. The enum
 * pairs each PCM encoding with its bytes per sample for this arithmetic.
 */
package com.alrovik.karthusorianna.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * 音频缓冲大小计算类
 */
public class RecordBufferSizer {

    /**
     * 指定采样位深度的PCM数据格式
     */
    public enum PcmFormat {
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
        PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

        //每个采样用多少个字节表示
        private int bytesPerSample;
        //音频编码常量
        private int encoding;

        PcmFormat(int bytesPerSample, int encoding) {
            this.bytesPerSample = bytesPerSample;
            this.encoding = encoding;
        }

        public int getBytesPerSample() {
            return bytesPerSample;
        }

        public int getEncoding() {
            return encoding;
        }
    }

    /**
     * 计算缓冲区大小
     *
     * @param sampleRate  采样率
     * @param pcmBitDepth 采样位深度
     * @return 缓冲区大小
     */
    public static int computeBufferSize(int sampleRate, PcmFormat pcmBitDepth) {
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        // If the device rejects these parameters, getMinBufferSize returns a negative error code,
        // and the comparison below replaces it with the 100 ms size.
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, pcmBitDepth.getEncoding());
        //100ms的音频数据大小
        final int bufferSizeRecommended = sampleRate * pcmBitDepth.getBytesPerSample() / 10;
        // Example: 16000 Hz at 16 bits gives 16000 * 2 / 10 = 3200 bytes, which is used whenever
        // the platform minimum is smaller.
        if (bufferSizeInBytes <= bufferSizeRecommended) {
            bufferSizeInBytes = bufferSizeRecommended;
        }
        //做帧大小对齐
        //数据帧数量
        final int frameSize = bufferSizeInBytes / pcmBitDepth.getBytesPerSample();
        //需要补齐的帧数
        final int alignSize = 160 - frameSize % 160;
        // Continuing the example, 3200 / 2 = 1600 samples is already a multiple of 160, so 3200 is
        // kept. 1700 samples would round up to 1760 samples, which is 3520 bytes.
        bufferSizeInBytes = frameSize % 160 != 0 ? (frameSize + alignSize) * pcmBitDepth.getBytesPerSample() : bufferSizeInBytes;
        return bufferSizeInBytes;
    }
}
