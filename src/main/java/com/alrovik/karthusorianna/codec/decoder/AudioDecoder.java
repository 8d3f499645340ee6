/*
 * Decodes the first track of an audio source, given as a region of a file descriptor, into raw PCM
 * written to a destination path. The output is converted to the instance's target sample width,
 * channel count and sample rate. The public entry points lead into a chain: a MediaExtractor is
 * opened on the descriptor, its track format picks and configures a MediaCodec decoder, and a loop
 * feeds compressed samples in and pulls decoded buffers out. Each decoded buffer is converted
 * first in bit width, then in channel layout, and appended to the file. A differing sample rate is
 * handled afterwards by resampling the whole file in place, and decode failures surface as
 * ConversionException.
 */
package com.alrovik.karthusorianna.codec.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alrovik.karthusorianna.audio.FileUtils;
import com.alrovik.karthusorianna.codec.DecodeCallback;
import com.alrovik.karthusorianna.audio.pcm.PcmConverter;
import com.alrovik.karthusorianna.audio.pcm.exception.ConversionException;
import com.alrovik.karthusorianna.audio.pcm.resample.Resampler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioDecoder {

    /**
     * Native byte order of the device, passed to every PcmConverter call so 16-bit samples are
     * read and written in that order.
     */
    private static final boolean bigEndian = (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

    /**
     * Target channel count of the output file; decodeCodec's parameter of the same name holds the
     * source count, so the target is reached there as this.channelCount.
     */
    private int channelCount = 1;

    /**
     * Target bytes per sample of the output: 1 or 2 are converted, and other widths leave data
     * untouched.
     */
    private int byteWidth;

    /**
     * Target sample rate; when the decoded rate differs, the finished file is resampled to this
     * rate.
     */
    private int sampleRate;

    /**
     * Default target format: 16-bit mono at 44100 Hz.
     */
    public AudioDecoder() {
        channelCount = 1;
        byteWidth = 2;
        sampleRate = 44100;
    }

    public AudioDecoder(int byteWidth, int channelCount, int sampleRate) {
        this.byteWidth = byteWidth;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    /*
     * 通过文件描述符解码整首音乐
     */
    public void decodeDescriptor(FileDescriptor fileDescriptor, String dstFilePath, long offset, long length) throws ConversionException {
        // Start 0 and end -1 select the whole track, because decodeCodec treats a non-positive end
        // as having no limit.
        decodeDescriptorRange(fileDescriptor, dstFilePath, 0, -1, offset, length);
    }

    /*
     * 请求音乐某个片段
     */
    public void decodeDescriptorRange(FileDescriptor fileDescriptor, String dstFilePath, int startTimeInSeconds,
                               int endTimeInSeconds, long offset, long length) throws ConversionException{

        // A false result means the source or decoder could not be set up; errors during decoding
        // are thrown as ConversionException by decodeCodec and pass through unchanged.
        if (!decodeDescriptorWithCallback(fileDescriptor, dstFilePath, startTimeInSeconds, endTimeInSeconds, null, null, offset, length)) {
            throw new ConversionException("解码出错");
        }
    }

    private boolean decodeDescriptorWithCallback(FileDescriptor descriptor, String dstFilePath, int startTimeInSeconds,
                                                 int endTimeInSeconds, Handler inHandler, DecodeCallback decodeCallback,
                                                 long offset, long length) throws ConversionException{
        MediaExtractor extractor = new MediaExtractor();
        try {
            // Reads only length bytes starting at offset within the descriptor, so one file can
            // hold several embedded sources.
            extractor.setDataSource(descriptor, offset, length);
        } catch (Exception e) {
            Log.w("AndroidDecoder", "设置解码音频文件路径错误", e);
            extractor.release();
            return false;
        }
        // The handler and callback parameters are not forwarded; null is passed for both.
        return decodeExtractor(extractor, dstFilePath, startTimeInSeconds, endTimeInSeconds, null, null);
    }

    private boolean decodeExtractor(MediaExtractor extractor, String dstFilePath, int startTimeInSeconds, int endTimeInSeconds,
                                    Handler handler, DecodeCallback decodeCallback) throws ConversionException {
        // 通过提取器获取mediaFormat封装类
        MediaFormat format = extractor.getTrackFormat(0);
        // 提取采样率
        int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)?
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;

        // 获取音频通道数
        int channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ?
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;

        // 获取音频时长
        long duration = format.containsKey(MediaFormat.KEY_DURATION) ?
                format.getLong(MediaFormat.KEY_DURATION) : 0;

        // 获取Track类型
        String mime = format.containsKey(MediaFormat.KEY_MIME)? format.getString(MediaFormat.KEY_MIME) : "";

        Log.d("AndroidDecoder", "歌曲信息 Track info: mime:" + mime + " 采样率sampleRate:" + sampleRate + " channels:" + channelCount + " duration:" + duration);

        // Non-audio or unknown MIME types stop here; the extractor is released because
        // decodeCodec, which normally releases it, is never reached.
        if(TextUtils.isEmpty(mime) || !mime.startsWith("audio/")){
            Log.w("AndroidDecoder", "解码文件不是音频文件 mime:" + mime);
            extractor.release();
            return false;
        } else if (mime.equals("audio/ffmpeg")){
            // The format is updated as well as the local name, so configure sees the same MIME the
            // decoder was created for.
            mime = "audio/mpeg";
            format.setString(MediaFormat.KEY_MIME, mime);
        }

        // 创建音频解码器
        MediaCodec codec = null;
        try {
            // 通过文件类型newInstance解码器
            codec = MediaCodec.createDecoderByType(mime);
            // 配置解码器
            codec.configure(format, null, null, 0);
        } catch (Exception e){
            Log.w("AndroidDecoder", "解码器configure出错", e);
            // createDecoderByType may itself have thrown, leaving codec null, so release only what
            // exists.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
            return false;
        }
        // From here decodeCodec owns the extractor and codec and releases both in its outer
        // finally.
        decodeCodec(extractor, codec, dstFilePath, sampleRate, channelCount, startTimeInSeconds,
                endTimeInSeconds, handler, decodeCallback);
        return true;
    }

    /*
     * 解码音频文件
     */
    private void decodeCodec(MediaExtractor extractor, MediaCodec codec, String path, int sampleRate,
                             int channelCount, int startTimeInSeconds, int endTimeInSeconds, Handler handler,
                             DecodeCallback decodeCallback) throws ConversionException {

        boolean finish = false;
        int sourceByteWidth = 0; //每通道采样字节数

        boolean needResample;
        try {
            long timeStart = System.currentTimeMillis();
            // 初始化解码 frame Time
            long decodeFrameTime = 0;
            // The long cast keeps the product from overflowing int: 3000 s gives 3,000,000,000 µs,
            // above Integer.MAX_VALUE.
            long startTimeInMicroSeconds = (long)startTimeInSeconds * 1000 * 1000;
            // A non-positive end becomes -1, which disables the end check in the loop.
            long endTimeInMicroSeconds = endTimeInSeconds > 0
                    ? (long)endTimeInSeconds * 1000 * 1000 : -1;

            BufferedOutputStream bufferedOutputStream = FileUtils.createOutputStream(path);

            try {
                MediaFormat format = codec.getOutputFormat();
                // The bit-width key is optional, and a missing key yields 0 bytes, so
                // convertBitWidth leaves the data as it is; 16 bits gives 16 / 8 = 2 bytes.
                sourceByteWidth = format.containsKey("bit-width")?
                        format.getInteger("bit-width") : 0;
                sourceByteWidth = sourceByteWidth / 8;
                Log.w("AndroidDecoder", "byteNumber:" + sourceByteWidth);
            } catch (Exception e){
                // 启动前可能取不到输出格式，忽略
            }

            // Uses the array-based buffer API: dequeue calls return indexes into codecInputBuffers
            // and codecOutputBuffers.
            try {
                // Start decode --- 开始解码
                codec.start();
                // 获取input字节buffer
                ByteBuffer codecInputBuffers[] = codec.getInputBuffers();
                // 获取output字节buffer
                ByteBuffer codecOutputBuffers[] = codec.getOutputBuffers();
                // 提取指定通道
                extractor.selectTrack(0);
                // 初始化 bufferInfo
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // 轨道最后一个ByteBuffer是否已被访问
                boolean isEndOfExtractorTrack = false;
                long tmpCurrTime;
                // 开启一个循环
                while (!finish) {
                    tmpCurrTime = System.currentTimeMillis();
                    if(tmpCurrTime - timeStart <= 1000){//如果没一秒那就一秒进行一次
                        tmpCurrTime = timeStart;
                    }
                    // 获取输入缓冲区的索引，100微秒等待时长
                    // Once end of stream is queued no further input buffer is taken.
                    int inputBufferIndex = isEndOfExtractorTrack ? -1 : codec.dequeueInputBuffer(100);

                    // 如果获取到
                    if (inputBufferIndex >= 0) {
                        // 读取样本数据到输入buffer，返回样本大小
                        int sampleSize = extractor.readSampleData(codecInputBuffers[inputBufferIndex], 0);

                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged END_OF_STREAM is queued instead, and no more input is taken
                        // after that.
                        if (sampleSize < 0) {
                            // 音轨结束
                            isEndOfExtractorTrack = true;
                            // queueInputBuffer needs a non-negative size; decodeFrameTime keeps
                            // the time of the last real sample.
                            sampleSize = 0;
                        } else {
                            // 获取当前样本时间
                            decodeFrameTime = extractor.getSampleTime();
                        }

                        // 将codecInputBuffers[inputBufferIndex]提交给解码器
                        codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, decodeFrameTime,
                                isEndOfExtractorTrack ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        // 如果音轨没有结束--进入下一个样本
                        if (!isEndOfExtractorTrack) {
                            extractor.advance();
                        }

                    } else{
                        Log.w("AndroidDecoder", "inputBufferIndex" + inputBufferIndex);
                    }

                    // Output is polled on every pass, even when no input was queued, so the
                    // decoder can drain after end of stream.
                    int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100);

                    // The bytes must be copied out before releaseOutputBuffer hands the buffer
                    // back to the codec.
                    if (outputBufferIndex >= 0) {
                        // 获取输出Buffer
                        ByteBuffer outBuffer = codecOutputBuffers[outputBufferIndex];
                        //创建空数组
                        byte[] data = new byte[bufferInfo.size];
                        //将buffer中数据会去到data中
                        outBuffer.get(data);
                        // 清除out数组
                        outBuffer.clear();
                        //释放 outputBuffer
                        codec.releaseOutputBuffer(outputBufferIndex, false);

                        //flag
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // The loop ends after this buffer is handled, so the last decoded data
                            // is still written.
                            finish = true;
                        }

                        //处理解码数据
                        if (data.length > 0 && bufferedOutputStream != null) {// 数据处理
                            // Range start is judged by decodeFrameTime, the time of the most
                            // recently queued input sample, not by bufferInfo.presentationTimeUs;
                            // earlier buffers are dropped.
                            if(decodeFrameTime < startTimeInMicroSeconds){
                                timeStart = tmpCurrTime;
                                continue;
                            }
                            // 处理音频资源
                            byte[] tmpBuffer = convertBitWidth(sourceByteWidth, byteWidth, data);
                            // channelCount here is the source count from the track format,
                            // possibly updated by a later format change.
                            byte[] convertedBuffer = convertFormat(channelCount, this.channelCount, byteWidth, tmpBuffer);

                            bufferedOutputStream.write(convertedBuffer);
                        }

                        // The end check runs after the write, so the first buffer past the end is
                        // still in the file.
                        if(endTimeInMicroSeconds > 0 && decodeFrameTime > endTimeInMicroSeconds){
                            break;
                        }

                    } else {
                        switch (outputBufferIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                // After a change the old array may point at stale buffers, so
                                // indexes must resolve against the new one.
                                codecOutputBuffers = codec.getOutputBuffers();
                                Log.w("AndroidDecoder", "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                // Later buffers are converted using the new rate, channel count
                                // and width; a missing bit-width resets the width to 0, which
                                // turns width conversion off.
                                MediaFormat format = codec.getOutputFormat();
                                sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)?
                                        format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
                                channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)?
                                        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channelCount;

                                sourceByteWidth = format.containsKey("bit-width")?
                                        format.getInteger("bit-width") : 0;
                                sourceByteWidth = sourceByteWidth / 8;
                                Log.w("AndroidDecoder", "byteNumber:" + sourceByteWidth);

                                Log.w("AndroidDecoder", "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED [AudioDecoder]output format has changed to " + codec.getOutputFormat());
                                break;
                            default:
                                Log.w("AndroidDecoder", "error:" + "[AudioDecoder]" +" dequeueOutputBuffer returned " + outputBufferIndex);
                                break;
                        }
                    }
                    timeStart = tmpCurrTime;
                }
                Log.d("AndroidDecoder", "文件解码成功XXX");
                // Compares the decoded rate with the target rate; for example, 48000 against 44100
                // triggers a resample.
                needResample = sampleRate != this.sampleRate;
                if(needResample){
                    // Flushed so every byte is on disk before resampleFile reads the file by path;
                    // the stream itself is closed in the finally below.
                    bufferedOutputStream.flush();
                    resampleFile(sampleRate, path);
                }
                Log.d("AndroidDecoder", "文件解码成功");
            } catch (Exception e){
                Log.w("AndroidDecoder", "getDecodeData异常", e);
                // Any failure, including an IOException from resampling, is reported as
                // ConversionException, and the log keeps the cause.
                throw new ConversionException("解码出错");
            } finally {
                Log.d("AndroidDecoder", "文件解码成功XXX");
                // release buffer 释放资源
                if (bufferedOutputStream != null) {
                    try {
                        // Runs on success and failure alike, so the output file handle is not left
                        // open.
                        bufferedOutputStream.close();
                    } catch (IOException e) {
                        Log.w("AndroidDecoder", "关闭bufferedOutputStream异常", e);
                    }
                }
            }
        }finally {
            // Inner blocks do not release these two objects, so this outer finally frees them on
            // every path out of decodeCodec.
            if (codec != null) {
                codec.stop();
                codec.release();
            }

            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /*
     * 处理是否膨胀多通道，Mono（单声道）与 Stereo（立体声） 间的相互转换，
     * 对每采样1或2字节的单通道音频展开到双通道上， 反之就是压缩到单通道
     */
    public static byte[] convertFormat(int originalChannelCount,
                                       int targetChannelCount, int byteNumber, byte[] originalBuffer) {
        // Only 1- or 2-byte samples and mono-to-stereo or stereo-to-mono are converted; every
        // other combination returns the input array as it is.
        if (originalChannelCount != targetChannelCount) {
            int originalLength = originalBuffer.length;
            switch (byteNumber) {
                case 1:
                case 2:
                    switch (originalChannelCount) {
                        case 1:
                            switch (targetChannelCount) {
                                case 2:
                                    byte[] tempBuffer = new byte[originalLength * 2];
                                    switch (byteNumber) {
                                        case 1:
                                            for (int i = 0; i < originalLength; i++) {
                                                // Each 8-bit mono sample is copied to both channels:
                                                // [x, y] becomes [x, x, y, y].
                                                tempBuffer[i * 2] = tempBuffer[i * 2 + 1] = originalBuffer[i];
                                            }
                                            break;
                                        case 2:
                                            // i steps over 2-byte input samples and each one fills
                                            // 4 output bytes; for i = 2 the sample lands at
                                            // tempBuffer[4..7].
                                            for (int i = 0; i < originalLength; i += 2) {
                                                tempBuffer[i * 2] = originalBuffer[i];
                                                tempBuffer[i * 2 + 1] = originalBuffer[i + 1];
                                                tempBuffer[i * 2 + 2] = originalBuffer[i];
                                                tempBuffer[i * 2 + 3] = originalBuffer[i + 1];
                                            }
                                            break;
                                    }
                                    originalBuffer = tempBuffer;
                                    break;
                            }
                            break;
                        case 2:
                            switch (targetChannelCount) {
                                case 1:
                                    // The output is half as long: one sample per stereo frame.
                                    byte[] tempBuffer = new byte[originalLength / 2];
                                    switch (byteNumber) {
                                        case 1:
                                            for (int i = 0; i < tempBuffer.length; i++) {
                                                // Averages left and right; the bytes are added as
                                                // ints, so the sum does not overflow, e.g. 100 + 100
                                                // = 200, and 200 >> 1 = 100.
                                                tempBuffer[i] = (byte) ((originalBuffer[i * 2] + originalBuffer[i * 2 + 1]) >> 1);
                                            }
                                            break;
                                        case 2:
                                            // i steps over 2-byte output samples; each reads one
                                            // 4-byte stereo frame, left then right, starting at
                                            // input index i * 2.
                                            for (int i = 0; i < tempBuffer.length; i += 2) {
                                                // PcmConverter.mixToBytes builds one 2-byte mono
                                                // sample from the left and right sample bytes, in
                                                // native byte order.
                                                byte[] mono = PcmConverter.mixToBytes(originalBuffer[i * 2], originalBuffer[i * 2 + 1], originalBuffer[i * 2 + 2], originalBuffer[i * 2 + 3], bigEndian);
                                                tempBuffer[i] = mono[0];
                                                tempBuffer[i + 1] = mono[1];
                                            }
                                            break;
                                    }
                                    originalBuffer = tempBuffer;
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
        return originalBuffer;
    }

    // 转换每个采样的字节数（8位与16位之间）
    public static byte[] convertBitWidth(int originalByteWidth, int targetByteWidth, byte[] originalBuffer) {
        if (originalByteWidth != targetByteWidth) {
            int length = originalBuffer.length;
            switch (originalByteWidth) {
                case 2:
                    switch (targetByteWidth) {
                        case 1:
                            // 16位转8位
                            byte[] tempBuffer = new byte[length / 2];
                            for (int i = 0; i < tempBuffer.length; i++) {
                                // Dividing the signed 16-bit value by 256 keeps its high byte:
                                // 0x1234 (4660) becomes 18 (0x12). Integer division truncates
                                // toward zero, so -300 becomes -1.
                                tempBuffer[i] = (byte)(PcmConverter.toShort(originalBuffer[i * 2], originalBuffer[i * 2 + 1], bigEndian) / 256);
                            }
                            originalBuffer = tempBuffer;
                            break;
                    }
                    break;
                case 1:
                    switch (targetByteWidth) {
                        case 2:
                            // 8位转16位
                            byte[] tempBuffer = new byte[length * 2];
                            for (int i = 0; i < length; i++) {
                                // The signed byte is scaled back to 16 bits: 18 becomes 4608
                                // (0x1200), and -1 becomes -256.
                                byte[] temp = PcmConverter.toBytes((short)(originalBuffer[i] * 256), bigEndian);
                                tempBuffer[i * 2] = temp[0];
                                tempBuffer[i * 2 + 1] = temp[1];
                            }
                            originalBuffer = tempBuffer;
                            break;
                    }
                    break;
            }
        }
        return originalBuffer;
    }

    /**
     *  @param sourceSampleRate 原歌曲采样率
     * @param path 文件路径
     */
    private void resampleFile(int sourceSampleRate,String path) throws IOException {
        // The result goes to a sibling file and replaces the source only after resampling
        // succeeds.
        String newFilePath = path + "new";

        FileInputStream fileInputStream = new FileInputStream(new File(path));
        FileOutputStream fileOutputStream = new FileOutputStream(new File(newFilePath));

        // Source and target byte widths are both byteWidth and the channels channelCount since the
        // file is already converted; the sampleRate used here is the instance's target rate.
        try {
            // The Resampler reads the whole input stream and writes the converted samples to the
            // output stream during construction.
            new Resampler(fileInputStream, fileOutputStream, sourceSampleRate , sampleRate , byteWidth, byteWidth, channelCount , Integer.MAX_VALUE , 0.0 , 0 , true);
        } finally {
            // Both streams are closed even when the Resampler throws; in that case moveFile is
            // skipped and the original file is left in place.
            fileInputStream.close();
            fileOutputStream.close();
        }

        // Moves the resampled file over the original path, so callers find the final output at the
        // path they gave.
        FileUtils.moveFile(newFilePath, path);

    }
}
