/*
 * Wraps the session's widget configuration data-access object with lookups by row key or by widget
 * id, plus insert, update and delete calls. The session comes from DataControlApplication when the
 * repository is built, and each query starts from a fresh QueryBuilder.
 */
package com.albelio.datamanagermonitor.database.repository;

import android.content.Context;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.database.greendao.DaoSession;
import com.albelio.datamanagermonitor.database.greendao.WidgetConfig;
import com.albelio.datamanagermonitor.database.greendao.WidgetConfigDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class WidgetRepository {

    final WidgetConfigDao dao;
    final DaoSession daoSession;
    final Context context;

    public WidgetRepository(Context context){

        daoSession = DataControlApplication.getDaoSession(context);
        dao = daoSession.getWidgetConfigDao();
        this.context = context;

    }

    public int count(){
        // Counts through getAll, so each call runs a full-table query.
        return getAll().size();
    }

    public List<WidgetConfig> getAll(){
        // listLazy returns a list that builds each entity from the cursor when it is first read,
        // not all at once.
        return dao.queryBuilder().listLazy();
    }

    public WidgetConfig getByWidgetId(int Widgetid){
        QueryBuilder<WidgetConfig> qb = dao.queryBuilder();
        return qb.where(WidgetConfigDao.Properties.Widgetid.eq(Widgetid)).orderDesc(WidgetConfigDao.Properties.Id).unique();
    }

    public boolean existWidgetId(int Widgetid){

        boolean exits = false;

        QueryBuilder<WidgetConfig> qb = dao.queryBuilder();
        // unique returns null when no row has this widget id, which leaves the result false.
        WidgetConfig widgetConfig = qb.where(WidgetConfigDao.Properties.Widgetid.eq(Widgetid)).unique();

        if(widgetConfig != null)
            exits = true;

        return exits;

    }

    public void insertAll(List<WidgetConfig> entities){
        dao.insertInTx(entities);
    }

    public void insert(WidgetConfig entity){
        dao.insert(entity);
    }

    public void update(WidgetConfig entity){ dao.update(entity); }

    public void deleteAll(){
        dao.deleteAll();
    }

    public void deleteById(int id) {

        // The existence check keeps null out of delete when no row matches. Despite the parameter
        // name, the argument is a widget id, not a row key.
        if (existWidgetId(id)){
            dao.delete(getByWidgetId(id));
        }
    }

    public void delete(WidgetConfig widgetConfig){
        dao.delete(widgetConfig);
    }
    public WidgetConfig find(long id){
        QueryBuilder<WidgetConfig> qb = dao.queryBuilder();
        return qb.where(WidgetConfigDao.Properties.Id.eq(id)).unique();
    }

    public WidgetConfig findByWidgetId(long id){
        QueryBuilder<WidgetConfig> qb = dao.queryBuilder();
        return qb.where(WidgetConfigDao.Properties.Widgetid.eq(id)).unique();
    }

    public WidgetConfig getWidgetByIdWidget(int idWidget){
        QueryBuilder<WidgetConfig> qb = dao.queryBuilder();
        return qb.where(WidgetConfigDao.Properties.Widgetid.eq(idWidget)).unique();
    }

}
