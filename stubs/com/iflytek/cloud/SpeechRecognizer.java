// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which no registry serves; its cloud
// speech service can't be had here.
// With no service to reach, a session started here ends with a network error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Map<String, String> params = new HashMap<>();
    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        new Handler(Looper.getMainLooper()).post(() -> listener.onInit(ErrorCode.SUCCESS));
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        if (key.equals(SpeechConstant.PARAMS) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        return ErrorCode.SUCCESS;
    }

    /**
     * In this stub the buffer is dropped and nothing checks that AUDIO_SOURCE is -1, the setting
     * under which the SDK takes written audio.
     */
    public int writeAudio(byte[] buffer, int offset, int length) {
        return listener == null ? 21004 : ErrorCode.SUCCESS;
    }

    public void stopListening() {
        RecognizerListener ended = listener;
        listener = null;
        if (ended != null) {
            ended.onEndOfSpeech();
            ended.onError(new SpeechError(ErrorCode.ERROR_NETWORK_TIMEOUT, "network unreachable"));
        }
    }

    public void cancel() {
        listener = null;
    }

    public boolean destroy() {
        listener = null;
        return true;
    }

    public boolean isListening() {
        return listener != null;
    }
}
