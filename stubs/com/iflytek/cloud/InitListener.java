// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which no registry serves; its cloud
// speech service can't be had here.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
