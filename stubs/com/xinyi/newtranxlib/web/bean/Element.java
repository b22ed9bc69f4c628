// Stand-in for newtranxlib (com.xinyi.newtranxlib), which no registry serves: one recognition result.
package com.xinyi.newtranxlib.web.bean;

public class Element {
    private final String content;
    private final boolean isFinal;
    private final String side;

    public Element(String content, boolean isFinal, String side) {
        this.content = content;
        this.isFinal = isFinal;
        this.side = side;
    }

    public String getContent() {
        return content;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public String getSide() {
        return side;
    }
}
