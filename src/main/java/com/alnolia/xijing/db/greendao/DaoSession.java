/*
 * Gives callers one DAO per entity type over a shared database, each with its own identity scope.
 * The constructor clones each DAO's config from the map that DaoSchema filled, so identity scopes
 * belong to this session only. It then registers each DAO against its entity class so that the
 * session's generic entity methods can route to it.
 */
package com.alnolia.xijing.db.greendao;

import com.alnolia.xijing.download.model.entity.MaterialFileEntity;
import com.alnolia.xijing.statistics.kk.model.entity.KkStatisticSqlEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig materialFileDaoConfig;
    private final DaoConfig kkStatisticSqlDaoConfig;

    private final MaterialFileEntityDao materialFileEntityDao;
    private final KkStatisticSqlEntityDao kkStatisticSqlEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold entries for MaterialFileEntityDao and KkStatisticSqlEntityDao, as
        // DaoSchema's constructor registers them; a missing entry fails here with a
        // NullPointerException.
        materialFileDaoConfig = daoConfigMap.get(MaterialFileEntityDao.class).clone();
        materialFileDaoConfig.initIdentityScope(type);

        kkStatisticSqlDaoConfig = daoConfigMap.get(KkStatisticSqlEntityDao.class).clone();
        kkStatisticSqlDaoConfig.initIdentityScope(type);

        materialFileEntityDao = new MaterialFileEntityDao(materialFileDaoConfig, this);
        kkStatisticSqlEntityDao = new KkStatisticSqlEntityDao(kkStatisticSqlDaoConfig, this);

        registerDao(MaterialFileEntity.class, materialFileEntityDao);
        registerDao(KkStatisticSqlEntity.class, kkStatisticSqlEntityDao);
    }
    
    /**
     * Empties the identity scope of both cloned DAO configs.
     */
    public void clearIdentityScopes() {
        materialFileDaoConfig.clearIdentityScope();
        kkStatisticSqlDaoConfig.clearIdentityScope();
    }

    public MaterialFileEntityDao getMaterialFileEntityDao() {
        return materialFileEntityDao;
    }

    public KkStatisticSqlEntityDao getKkStatisticSqlEntityDao() {
        return kkStatisticSqlEntityDao;
    }

}
