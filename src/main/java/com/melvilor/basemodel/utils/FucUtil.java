package com.melvilor.basemodel.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FucUtil {

    /**
     * Reads a whole asset into a string decoded with the given charset name. On any failure,
     * including an unknown charset or a missing asset, it returns the empty string. The stream is
     * closed on every path.
     */
    public static String readFile(Context mContext, String file, String code) {
        int len = 0;
        String result = "";
        try (InputStream in = mContext.getAssets().open(file)) {
            // available() gives an estimate of readable bytes, and a single read may fill less
            // than len. The tail of the buffer then stays zero bytes and is decoded as well.
            len = in.available();
            byte[] buffer = new byte[len];
            in.read(buffer, 0, len);
            result = new String(buffer, code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param data    要分割的数据流
     * @param dataLen 数据流长度
     * @param size    分割的size大小
     * @return 返回一个数组
     */
    public static ArrayList<byte[]> splitBuffer(byte[] data, int dataLen, int size) {
        // 判断数据是否需要分割
        ArrayList<byte[]> sendData = new ArrayList<>();
        // Empty result for a non-positive size or length, a null array, or dataLen greater than
        // data.length. Only the first dataLen bytes are split.
        if (size > 0 && dataLen > 0 && null != data && data.length >= dataLen) {
            byte[] mContent = null;// 数据块
            int position = 0;// 数据位置
            // 获取整包数据
            while (position < dataLen) {
                // Full chunks of size bytes, then one shorter remainder. Example: dataLen 10, size
                // 4 gives chunks of 4, 4 and 2. Exactly 8 with size 4 gives 4 and 4, with no empty
                // chunk.
                if ((dataLen - position) > size) {
                    mContent = new byte[size];
                    System.arraycopy(data, position, mContent, 0, size);
                    position += size;
                } else {
                    mContent = new byte[dataLen - position];
                    System.arraycopy(data, position, mContent, 0, dataLen
                            - position);
                    position = dataLen;
                }
                sendData.add(mContent);
            }
        }
        return sendData;
    }

    /**
     * 将音频转成字节流
     */
    public static byte[] readAudioFile(Context mContext, String audioPath) {
        byte[] audioData = null;
        try {
            // 找到音频文件
            //audioPath 是路径，位于assets目录下
            InputStream dis = mContext.getAssets().open(audioPath);
            int len = dis.available();
            audioData = new byte[len];
            dis.read(audioData);
            // The stream is closed only on success. If read throws, the stream is left open.
            dis.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        return audioData;
    }
}
