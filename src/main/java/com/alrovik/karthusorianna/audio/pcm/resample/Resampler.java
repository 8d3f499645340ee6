/*
 * Resamples interleaved PCM in memory. It reads the input into a byte array and scales the samples
 * to -1..1. It convolves each output frame with a Kaiser-windowed sinc taken from a precomputed
 * table. It then scales, dithers and clips the result and writes it in a single write. All the
 * work happens in the constructor.
 */
package com.alrovik.karthusorianna.audio.pcm.resample;

import com.alrovik.karthusorianna.audio.pcm.math.PolynomialApproximator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * 加窗sinc重采样：构造时把整个输入流转换后写到输出流（两个流都不关闭）。
 * 低通截止在 min(srcRate, dstRate)/2，Kaiser窗的I0取自 PolynomialApproximator。
 * Samples are little-endian signed PCM of the given byte widths, channels interleaved. One-byte
 * samples are signed too, as AudioDecoder.convertBitWidth makes them.
 */
public class Resampler {
    // 阻带衰减(dB)，Kaiser窗的beta由它算出
    private static final double STOPBAND_DB = 96.0;
    // sinc每侧的过零点数
    private static final int ZEROS = 48;
    // 相邻过零点之间的表格点数，其间线性插值
    private static final int STEPS = 256;

    /**
     * @param lengthBytes   至多读取的输入字节数；流先结束时以实际读到的为准
     * @param attenuationDb 输出的衰减(dB)，0为原音量
     * @param dither        0不加抖动，否则量化前加±1 LSB的三角分布(TPDF)抖动
     * @param twoPass       true时先求输出峰值，再按 min(1, 满幅/峰值) 缩放以免削波；false时直接削波
     */
    public Resampler(InputStream in, OutputStream out, int srcRate, int dstRate, int srcBytesPerSample,
                     int dstBytesPerSample, int channels, int lengthBytes, double attenuationDb, int dither,
                     boolean twoPass) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long remaining = lengthBytes;
        int n;
        // Reads in 8 KB pieces and never asks for more than the bytes still allowed, so a longer
        // stream is left just past lengthBytes.
        while (remaining > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, remaining))) != -1) {
            raw.write(buf, 0, n);
            remaining -= n;
        }
        byte[] src = raw.toByteArray();
        // Integer division drops a trailing partial frame. For example, 1003 bytes of 16-bit
        // stereo give 250 frames, and at 48000 to 44100 Hz that rounds to 230 output frames.
        int inFrames = src.length / (srcBytesPerSample * channels);
        int outFrames = (int) Math.round((double) inFrames * dstRate / srcRate);

        float[] x = new float[inFrames * channels];
        double srcFull = 1L << (8 * srcBytesPerSample - 1);
        for (int i = 0; i < x.length; i++) {
            x[i] = (float) (readSample(src, i * srcBytesPerSample, srcBytesPerSample) / srcFull);
        }

        // Kaiser窗的sinc表，自变量是以截止频率计的过零点数 u (0..ZEROS)
        double beta = STOPBAND_DB > 50 ? 0.1102 * (STOPBAND_DB - 8.7)
                : STOPBAND_DB >= 21 ? 0.5842 * Math.pow(STOPBAND_DB - 21, 0.4) + 0.07886 * (STOPBAND_DB - 21) : 0;
        // With 96 dB the first branch gives beta = 0.1102 * 87.3, about 9.62. Dividing by I0(beta)
        // makes the table's centre value 1.
        double i0Beta = PolynomialApproximator.approximate(beta);
        // Sized past the last filled index, so table[idx + 1] stays inside the array for every idx
        // below ZEROS * STEPS.
        double[] table = new double[ZEROS * STEPS + 2];
        for (int i = 0; i <= ZEROS * STEPS; i++) {
            double u = (double) i / STEPS;
            double r = u / ZEROS;
            double sinc = i == 0 ? 1.0 : Math.sin(Math.PI * u) / (Math.PI * u);
            table[i] = sinc * PolynomialApproximator.approximate(beta * Math.sqrt(Math.max(0, 1 - r * r))) / i0Beta;
        }

        // cutoff: 截止频率与输入奈奎斯特频率之比；降采样时滤波器随之加宽，并乘cutoff保持直流增益为1
        double cutoff = Math.min(1.0, (double) dstRate / srcRate);
        // For 48000 to 44100 Hz, cutoff is 0.91875. Taps then reach about 52.2 input frames on
        // each side, and each output frame advances about 1.088 input frames.
        double halfWidth = ZEROS / cutoff;
        double step = (double) srcRate / dstRate;
        double dstFull = 1L << (8 * dstBytesPerSample - 1);
        double gain = Math.pow(10, -attenuationDb / 20) * cutoff * dstFull;
        float[] y = new float[outFrames * channels];
        double peak = 0;
        for (int o = 0; o < outFrames; o++) {
            double t = o * step;
            // Near either end the tap range is clipped to the input, so the first and last output
            // frames sum fewer taps.
            int first = Math.max(0, (int) Math.ceil(t - halfWidth));
            int last = Math.min(inFrames - 1, (int) Math.floor(t + halfWidth));
            for (int c = 0; c < channels; c++) {
                double sum = 0;
                for (int k = first; k <= last; k++) {
                    // Distance in table units. Input distance is scaled by cutoff so the zeros
                    // fall at the cutoff rate, and taps past ZEROS zero crossings add nothing.
                    double pos = Math.abs(t - k) * cutoff * STEPS;
                    int idx = (int) pos;
                    if (idx < ZEROS * STEPS) {
                        sum += (table[idx] + (pos - idx) * (table[idx + 1] - table[idx])) * x[k * channels + c];
                    }
                }
                sum *= gain;
                y[o * channels + c] = (float) sum;
                peak = Math.max(peak, Math.abs(sum));
            }
        }

        // 第二遍：按峰值缩放，量化（可加抖动），削波，按小端写出
        double max = dstFull - 1;
        // With 16-bit output and a peak of 40000, scale is 32767 / 40000, about 0.82. Without
        // twoPass, the clamp below cuts such peaks instead.
        double scale = twoPass && peak > max ? max / peak : 1.0;
        Random random = new Random();
        byte[] dst = new byte[y.length * dstBytesPerSample];
        for (int i = 0; i < y.length; i++) {
            double v = y[i] * scale;
            if (dither != 0) {
                v += random.nextDouble() - random.nextDouble();
            }
            long q = Math.max(-(long) dstFull, Math.min((long) max, Math.round(v)));
            for (int b = 0; b < dstBytesPerSample; b++) {
                dst[i * dstBytesPerSample + b] = (byte) (q >> (8 * b));
            }
        }
        out.write(dst);
        out.flush();
    }

    // 小端有符号采样
    private static int readSample(byte[] data, int offset, int bytes) {
        int v = 0;
        for (int b = bytes - 1; b >= 0; b--) {
            v = (v << 8) | (data[offset + b] & 0xFF);
        }
        int shift = 32 - 8 * bytes;
        // Shifting up and then arithmetically down sign-extends: bytes 00 80 give 0x8000, which
        // becomes -32768.
        return (v << shift) >> shift;
    }
}
