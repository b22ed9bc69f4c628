// Stand-in for newtranxlib (com.xinyi.newtranxlib), which no registry serves; the cloud speech
// recogniser behind it can't be had either. One socket: it buffers the 16 kHz 16-bit PCM it is
// sent and, at the empty end-of-utterance frame, answers a final Element for its side whose text
// is computed from that audio (the language asked for, its length and its level). Callbacks come
// on the main thread.
package com.xinyi.newtranxlib.web;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.xinyi.newtranxlib.web.bean.Element;
import com.xinyi.newtranxlib.web.entrance.NewTranxRecogResp;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class NewTranxWebSocketManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private String side;
    private String language;
    private NewTranxRecogResp resp;

    public void start(String url, String side, String key, NewTranxRecogResp resp) {
        this.side = side;
        this.resp = resp;
        this.language = Uri.parse(url).getQueryParameter("from");
        if (key == null || key.isEmpty() || language == null || language.isEmpty()) {
            handler.post(() -> resp.onError(401, "no key or language"));
            return;
        }
        handler.post(resp::start);
    }

    public synchronized void sendVideo(byte[] data) {
        if (resp == null) {
            return;
        }
        if (data.length > 0) {
            audio.write(data, 0, data.length);
            return;
        }
        final String text = describe(audio.toByteArray());
        audio.reset();
        final NewTranxRecogResp callback = resp;
        handler.post(() -> callback.getData(new Element(text, true, side)));
    }

    public synchronized void stop() {
        resp = null;
        audio.reset();
    }

    private String describe(byte[] pcm) {
        int samples = pcm.length / 2;
        if (samples == 0) {
            return "";
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / samples);
        long db = Math.round(20 * Math.log10(Math.max(rms, 1) / 32768));
        return String.format(Locale.ROOT, "%s %.2f s %d dB", language, samples / 16000.0, db);
    }
}
