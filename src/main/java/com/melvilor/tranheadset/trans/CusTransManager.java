/*
 * A base for speech recognition engines: subclasses take audio through startTran and hold the
 * TranRecognitionEvent set by setRecognitionEvent. Each instance owns one TransStreamRequest built
 * with the listener, and subclasses reach it through getTransStreamRequest. getTranBean turns a
 * recognized sentence into a TalkItemBean, and WriteWaveFileHeader builds a WAV header for raw 16
 * kHz audio.
 */
package com.melvilor.tranheadset.trans;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvilor.tranheadset.bean.EquipBean;
import com.melvilor.tranheadset.bean.SendData;
import com.melvilor.tranheadset.greendao.TalkItemBean;
import com.melvilor.tranheadset.weigth.TranConstants;

/**
 * 识别引擎的基类：识别出的文本交给 TransStreamRequest 翻译并合成
 */
public abstract class CusTransManager {
    protected Context mContext;
    protected TranRecognitionEvent event;
    private TransStreamRequest transStreamRequest;

    public CusTransManager(Context context, CusTransListner listner) {
        mContext = context;
        transStreamRequest = new TransStreamRequest(context, listner);
    }

    /**
     * @param type VOD_START / VOD_ING / VOD_END
     */
    public abstract void startTran(SendData datas, EquipBean equipBean, int type);

    public abstract void onDestory();

    public TransStreamRequest getTransStreamRequest() {
        return transStreamRequest;
    }

    public void setRecognitionEvent(TranRecognitionEvent event) {
        this.event = event;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 识别出的一句话，translation 先为空串，由翻译结果拼接
     */
    public TalkItemBean getTranBean(EquipBean equipBean, String text, byte[] original, long index, long startMs) {
        long now = System.currentTimeMillis();
        boolean isQues = equipBean.getTranType() == TranConstants.TALK_TYPE.QUES;
        TalkItemBean bean = new TalkItemBean();
        bean.setId(null);
        bean.content = text;
        bean.translation = "";
        bean.original = original;
        // Narrowed to int, so an index above Int.MAX_VALUE wraps around.
        bean.index = (int) index;
        bean.date = now;
        // Seconds since startMs; for example, 1500 ms gives 1.5.
        bean.recogTime = (now - startMs) / 1000f;
        bean.isQues = isQues;
        // mySelf is false only for PHONE in question mode, and only for LEFT otherwise.
        bean.mySelf = isQues ? equipBean.getTranSide() != TranConstants.TALK_BLE_SIDE.PHONE
                : equipBean.getTranSide() != TranConstants.TALK_BLE_SIDE.LEFT;
        bean.langues = equipBean.getTranLangues().getLangues();
        bean.trans = equipBean.getTranLangues().getTrans();
        return bean;
    }

    /**
     * 44 字节 WAV 头：PCM、单声道、16 kHz、16 位；长度未知，填 0
     */
    public static byte[] WriteWaveFileHeader() {
        byte[] header = new byte[44];
        System.arraycopy("RIFF".getBytes(), 0, header, 0, 4);
        // Offsets 4 and 40, which hold the RIFF and data sizes, stay zero.
        System.arraycopy("WAVEfmt ".getBytes(), 0, header, 8, 8);
        header[16] = 16;
        header[20] = 1;
        header[22] = 1;
        // Stored little-endian like every WAV field: 16000 = 0x3E80 is written as 80 3E 00 00, and
        // the byte rate is 16000 samples × 2 bytes = 32000.
        putInt(header, 24, 16000);
        putInt(header, 28, 32000);
        header[32] = 2;
        header[34] = 16;
        System.arraycopy("data".getBytes(), 0, header, 36, 4);
        return header;
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
