/*
 * Converts 16-bit PCM samples between short values and byte pairs in either byte order, and mixes
 * two samples. toShort and the single-sample toBytes are the basic steps. toShorts calls toShort,
 * the array toBytes repeats the same byte logic, and mixToBytes decodes two samples, averages them
 * and encodes the result again.
 */
package com.alrovik.karthusorianna.audio.pcm;

//static pcm转换
public class PcmConverter {
    //取byte1、byte2的数据，按照大端还是小端组合起来，输出到short
    public static short toShort(byte byte1, byte byte2, boolean bigEndian) {
        short retdata = 0;
        // With bigEndian true, byte1 becomes the high byte: (0x12, 0x34, true) gives 0x1234,
        // with false 0x3412. The 0xFF masks stop negative bytes from sign-extending.
        if (bigEndian) {
            retdata = (short) (retdata | (0xFF & byte1));
            retdata = (short) (retdata << 8);
            retdata = (short) (retdata | (0xFF & byte2));
        } else {
            retdata = (short) (retdata | (0xFF & byte2));
            retdata = (short) (retdata << 8);
            retdata = (short) (retdata | (0xFF & byte1));
        }
        return retdata;
    }

    //有符号的16bit数值转换为两个字节，bigEndian表示结果为大端还是小端存储
    public static byte[] toBytes(short s16, boolean bigEndian) {
        // Big-endian puts the high byte first, so 0x1234 gives {0x12, 0x34}, while little-endian
        // gives {0x34, 0x12}.
        byte[] bytes = new byte[2];
        if (bigEndian) {
            bytes[1] = (byte) (s16 & 0xFF);
            bytes[0] = (byte) ((s16 >> 8) & 0xFF);
        } else {
            bytes[0] = (byte) (s16 & 0xFF);
            bytes[1] = (byte) ((s16 >> 8) & 0xFF);
        }
        return bytes;
    }

    public static byte[] toBytes(short[] s16Data, boolean bigEndian) {
        // Converts every sample, giving two bytes per entry.
        return toBytes(s16Data, s16Data.length, bigEndian);
    }

    public static byte[] toBytes(short[] s16Data, int len, boolean bigEndian) {
        // A len above the array length is clamped, so len 10 on 4 samples gives 8 bytes. A
        // negative len makes the allocation below throw.
        if (len > s16Data.length) {
            len = s16Data.length;
        }
        byte[] retbytes = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            short val = s16Data[i];// 先保存整个16位数
            if (bigEndian) {
                retbytes[i * 2 + 1] = (byte) (val & 0x00FF);//保存低8位
                // The shift keeps the sign, but the mask keeps only the low 8 bits, so -1 (0xFFFF)
                // writes 0xFF and 0xFF.
                val = (short) (val >> 8);
                retbytes[i * 2] = (byte) (val & 0x00FF);//保存高8位
            } else {
                retbytes[i * 2] = (byte) (val & 0x00FF);//保存低8位
                val = (short) (val >> 8);
                retbytes[i * 2 + 1] = (byte) (val & 0x00FF);//保存高8位
            }
        }
        return retbytes;
    }

    /**
     * 获取两个字节表示的一个16bit数值的声音数据
     *
     * @param bytes          待转换的数据
     * @param bigEndian      数据是大端还是小端存储
     * @return short数组
     */
    public static Short[] toShorts(byte[] bytes, boolean bigEndian) {
        // Null input returns null rather than an empty array.
        Short[] data = null;
        if (bytes != null) {
            // An odd trailing byte is dropped, so 5 bytes give 2 samples.
            data = new Short[bytes.length / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = toShort(bytes[0 + i * 2], bytes[1 + i * 2], bigEndian);
            }
        }
        return data;
    }

    public static byte[] mixToBytes(byte data1Byte1, byte data1Byte2, byte data2Byte1, byte data2Byte2, boolean bigEndian) {
        short data1 = toShort(data1Byte1, data1Byte2, bigEndian);
        short data2 = toShort(data2Byte1, data2Byte2, bigEndian);
        // Each sample is halved before adding, so the sum stays within the short range: 30000 and
        // 30000 give 15000 + 15000 = 30000. Integer division drops remainders, so 3 and 3 give 1 +
        // 1 = 2.
        short mixData = (short) (data1 / 2 + data2 / 2);
        return toBytes(mixData, bigEndian);
    }
}
