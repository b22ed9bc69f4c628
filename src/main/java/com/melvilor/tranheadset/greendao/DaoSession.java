/*
 * Gives one session its own copy of the TALK_ITEM_BEAN DAO config, with an identity scope of the
 * requested type, and the DAO built on that copy. The DAO is registered under TalkItemBean.class
 * so that the base session routes that entity's operations to it.
 */
package com.melvilor.tranheadset.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 *数据库管理集合类
 **/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig talkItemBeanDaoConfig;

    private final TalkItemBeanDao talkItemBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the master's shared config and
        // from other sessions.
        talkItemBeanDaoConfig = daoConfigMap.get(TalkItemBeanDao.class).clone();
        talkItemBeanDaoConfig.initIdentityScope(type);

        talkItemBeanDao = new TalkItemBeanDao(talkItemBeanDaoConfig, this);

        registerDao(TalkItemBean.class, talkItemBeanDao);
    }
    
    /**
     * Empties only the cached entity instances; rows in the database are not touched.
     */
    public void clear() {
        talkItemBeanDaoConfig.clearIdentityScope();
    }

    public TalkItemBeanDao getTalkItemBeanDao() {
        return talkItemBeanDao;
    }

}
