package com.melvilor.tranheadset.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.greenrobot.greendao.database.Database;

import java.util.ArrayList;
import java.util.List;

public class GreenDaoManager {
    /**
     * mInstance is volatile, so a thread that sees it set also sees the fields its constructor set.
     */
    private static volatile GreenDaoManager mInstance;
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;
    private static SQLiteDatabase db;

    /**
     * The constructor assigns static fields, so daoSession is usable only after getmInstance has
     * run once. The database is named "talk-db"; a schema upgrade keeps the stored talk items and
     * only creates a table that is missing.
     */
    private GreenDaoManager(Context context) {
        DaoMaster.OpenHelper openHelper = new DaoMaster.OpenHelper(context, "talk-db", null) {
            @Override
            public void onUpgrade(Database db, int oldVersion, int newVersion) {
                DaoMaster.createAllTables(db, true);
            }
        };
        db = openHelper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public static GreenDaoManager getmInstance(Context context) {
        if (mInstance == null) {
            synchronized (GreenDaoManager.class) {
                if (mInstance == null) {
                    // The context passed on the first call is the one kept by the helper for every
                    // later use.
                    mInstance = new GreenDaoManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * 保存一条数据
     * @param context       上下文
     * @param talkItemBean  当前UI数据
     */
    public static void saveTalkItem(Context context, TalkItemBean talkItemBean){
        try {
            getmInstance(context);
            // insert fails if the bean already has an id present in the table. Failures are
            // swallowed and only printed.
            daoSession.getTalkItemBeanDao().insert(talkItemBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取所有一级数据
     */
    public static List<TalkItemBean> getAllTalkTag(Context context) {
        List<TalkItemBean> newArrs = new ArrayList<>();
        getmInstance(context);
        // All rows are loaded and filtered in memory for isFrist, so cost grows with the whole
        // history, not the result.
        List<TalkItemBean> arrs = daoSession.getTalkItemBeanDao().loadAll();
        for (int i = 0; i < arrs.size(); i++) {
            if(arrs.get(i).isFrist){
                newArrs.add(arrs.get(i));
            }
        }
        return newArrs;
    }

    /**
     * 获取同一条数据的所有数据
     * @param hisId 一级数据ID
     * @return      当前一级数据的对话记录
     */
    public static List<TalkItemBean> getItemAllData(Context context, Long hisId){
        List<TalkItemBean> newArrs = new ArrayList<>();
        getmInstance(context);
        // This result depends on loadAll order, with no explicit sort. Items are collected only
        // after the head row with id hisId is met.
        List<TalkItemBean> arrs = daoSession.getTalkItemBeanDao().loadAll();
        long destHisID = -1 ;
        for (int i = 0; i < arrs.size(); i++) {
            // Rows before the head are skipped even when their hisData matches. Example: rows 3, 5
            // and 7 share hisData and hisId is 5, so rows 5 and 7 are returned.
            if(destHisID != -1){
                // A null hisData on a later row throws when unboxed. A null hisData on the head
                // row throws at the assignment on line 398.
                if (destHisID == arrs.get(i).getHisData())
                    newArrs.add(arrs.get(i));
            }
            // Both ids are compared as strings. A null hisId, or a row with a null id, throws
            // NullPointerException.
            if(TextUtils.equals(arrs.get(i).getId().toString(),hisId.toString())){
                destHisID = arrs.get(i).getHisData();
                newArrs.add(arrs.get(i));
            }
        }
        return newArrs;
    }

    /**
     * 清空数据库的方法,不要轻易使用
     */
    public static void clearAll(Context context){
        GreenDaoManager.getmInstance(context);
        // This deletes every row, and later getAllTalkTag calls return empty lists.
        daoSession.getTalkItemBeanDao().deleteAll();
    }
}
