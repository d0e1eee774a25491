/*
 * Builds a session on one database handle that owns the data-access object for widget
 * configuration rows and exposes it, with clear emptying that object's entity cache.
 */
package com.albelio.datamanagermonitor.database.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig widgetConfigDaoConfig;

    private final WidgetConfigDao widgetConfigDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so the identity scope set on the next line stays with this session and does not
        // alter the shared map entry.
        widgetConfigDaoConfig = daoConfigMap.get(WidgetConfigDao.class).clone();
        widgetConfigDaoConfig.initIdentityScope(type);

        widgetConfigDao = new WidgetConfigDao(widgetConfigDaoConfig, this);

        registerDao(WidgetConfig.class, widgetConfigDao);
    }
    
    public void clear() {
        widgetConfigDaoConfig.getIdentityScope().clear();
    }

    public WidgetConfigDao getWidgetConfigDao() {
        return widgetConfigDao;
    }

}
