// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which no registry serves; its cloud
// speech service can't be had here.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    public static final int ERROR_NETWORK_TIMEOUT = 10114;
}
