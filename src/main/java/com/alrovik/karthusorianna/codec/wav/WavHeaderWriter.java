/*
 * Builds the fixed 44-byte little-endian header for 16-bit PCM WAV, which the caller writes just
 * before the sample data.
 */
package com.alrovik.karthusorianna.codec.wav;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 16位PCM的WAV文件头（44字节）。
 */
public class WavHeaderWriter {

    /**
     * @param sampleRate   采样率
     * @param channels     通道数
     * @param sampleFrames 每通道的采样数（一个采样帧含每个通道各一个16位采样）
     * @return 44字节的RIFF/WAVE头，数据长度为 sampleFrames * channels * 2
     */
    public static byte[] createHeader(int sampleRate, int channels, int sampleFrames) {
        // One second of 44100 Hz stereo gives 176400 data bytes, a RIFF size of 176436 (the file
        // length minus 8), a byte rate of 176400 and a block align of 4.
        int dataSize = sampleFrames * channels * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(36 + dataSize).put(new byte[]{'W', 'A', 'V', 'E'});
        header.put(new byte[]{'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put(new byte[]{'d', 'a', 't', 'a'}).putInt(dataSize);
        return header.array();
    }
}
