// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which no registry serves; its cloud
// speech service can't be had here. SpeechUtility only records the app id it is given at start-up.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility(params);
    }
}
