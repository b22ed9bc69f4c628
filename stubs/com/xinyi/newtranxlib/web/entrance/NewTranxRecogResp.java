// Stand-in for newtranxlib (com.xinyi.newtranxlib), which no registry serves: the recogniser's callback.
package com.xinyi.newtranxlib.web.entrance;

import com.xinyi.newtranxlib.web.bean.Element;

public abstract class NewTranxRecogResp {
    public abstract void start();

    public abstract void restart();

    public abstract void getData(Element bean);

    public abstract void onError(int code, String msg);
}
