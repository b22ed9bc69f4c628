// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which no registry serves; its cloud
// speech service can't be had here.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String result;

    public RecognizerResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
