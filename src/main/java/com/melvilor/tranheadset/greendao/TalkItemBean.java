/*
 * Holds one talk record as stored in the TALK_ITEM_BEAN table, where TalkItemBeanDao maps each
 * field to a column. Records are grouped by hisData, and the one with isFrist set heads its group;
 * GreenDaoManager lists those heads and gathers a group's items by hisData. The fields are public
 * and also exposed through getters and setters, which the DAO uses for binding and reading rows.
 */
package com.melvilor.tranheadset.greendao;

public class TalkItemBean {
    /**
     * Stays null until the entity is inserted; the DAO's updateKeyAfterInsert then fills in the
     * row id, and hasKey treats null as not yet stored.
     */
    private Long id;
    /**
     * Saved as 1 or 0 in a NOT NULL column, so it is never null in the table.
     */
    public boolean isFrist = false;//是否为一组记录的第一个item
    public Long date;
    /**
     * Boxed, so it may be null; a null value is left unbound and stored as a SQL NULL.
     */
    public Long hisData;                    //同一组的数据
    public boolean isQues;
    public boolean mySelf;
    public boolean hadPlay;                 //是否已经播放了
    public String langues;
    public String trans;
    public String content;
    public String translation;
    /**
     * Stored as a BLOB; a null array is left unbound and reads back as null.
     */
    public byte[] original;
    /**
     * Primitive floats go to REAL NOT NULL columns, so an unset value is saved as 0.0 rather than
     * NULL.
     */
    public float transTime;
    public float recogTime;
    public int index;

    /**
     * The argument order matches the 0-to-14 column order that the DAO's readEntity reads from the
     * cursor. Adding a field means changing this constructor, the DAO's Properties, its CREATE
     * TABLE text and both bindValues overloads together.
     */
    public TalkItemBean(Long id, boolean isFrist,Long date, Long hisData, boolean isQues,
                        boolean mySelf, boolean hadPlay, String langues, String trans,
                        String content, String translation, byte[] original, float transTime, float recogTime, int index) {
        this.id = id;
        this.isFrist = isFrist;
        this.date = date;
        this.hisData = hisData;
        this.isQues = isQues;
        this.mySelf = mySelf;
        this.hadPlay = hadPlay;
        this.langues = langues;
        this.trans = trans;
        this.content = content;
        this.translation = translation;
        this.original = original;
        this.transTime = transTime;
        this.recogTime = recogTime;
        this.index = index;
    }

    /**
     * Leaves id and the other reference fields null, the booleans false and the numbers zero, for
     * filling through setters.
     */
    public TalkItemBean() {
    }



    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public boolean getIsQues() {
        return isQues;
    }

    public void setIsQues(boolean isQues) {
        this.isQues = isQues;
    }

    public boolean getMySelf() {
        return mySelf;
    }

    public void setMySelf(boolean mySelf) {
        this.mySelf = mySelf;
    }

    public boolean getHadPlay() {
        return hadPlay;
    }

    public void setHadPlay(boolean hadPlay) {
        this.hadPlay = hadPlay;
    }

    public String getLangues() {
        return langues;
    }

    public void setLangues(String langues) {
        this.langues = langues;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The boolean getters are named get rather than is, and these are the names TalkItemBeanDao
     * calls.
     */
    public boolean getIsFrist() {
        return this.isFrist;
    }

    public void setIsFrist(boolean isFrist) {
        this.isFrist = isFrist;
    }

    public Long getHisData() {
        return hisData;
    }

    public void setHisData(Long hisData) {
        this.hisData = hisData;
    }

    public byte[] getOriginal() {
        return original;
    }

    public void setOriginal(byte[] original) {
        this.original = original;
    }

    public float getTransTime() {
        return transTime;
    }

    public void setTransTime(float transTime) {
        this.transTime = transTime;
    }

    public float getRecogTime() {
        return recogTime;
    }

    public void setRecogTime(float recogTime) {
        this.recogTime = recogTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }
}
