// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which no registry serves; its cloud
// speech service can't be had here.
// With no service to reach, a synthesis ends with a network error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        synthesizer.handler.post(() -> listener.onInit(ErrorCode.SUCCESS));
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        // Ignores key and value, unlike the SDK, which keeps them.
        return true;
    }

    public int synthesizeToUri(String text, String uri, SynthesizerListener listener) {
        handler.post(() -> listener.onCompleted(new SpeechError(ErrorCode.ERROR_NETWORK_TIMEOUT, "network unreachable")));
        return ErrorCode.SUCCESS;
    }
}
