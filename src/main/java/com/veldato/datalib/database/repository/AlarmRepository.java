package com.veldato.datalib.database.repository;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.Alarm;
import com.veldato.datalib.database.greendao.AlarmDao;
import com.veldato.datalib.database.greendao.DaoSession;
import com.veldato.datalib.utils.Log;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Iterator;
import java.util.List;

/**
 * Repositorio Alarma que contiene la base de datos de alarmas
 */
public class AlarmRepository {
    private final AlarmDao dao;

    /**
     * The DAO is fixed at construction, so DataLibApplication's DaoSession must already be
     * available when this repository is created.
     */
    public AlarmRepository() {
        DaoSession daoSession = DataLibApplication.getDaoSession();
        dao = daoSession.getAlarmDao();
    }

    /**
     * Método que inserta una alarma
     *
     * @param entity: alarma
     */
    public void insert(Alarm entity) {
        // A null or invalid alarm is logged and dropped without an exception, so the caller cannot
        // tell from this call whether anything was written.
        if (entity != null && entity.validateEntity()) {
            dao.insert(entity);
        } else {
            Log.e("Error alarm insert -- Error Validation");
        }
    }

    /**
     * Método que actualiza una alarma
     *
     * @param entity: alarma
     */
    public void update(Alarm entity) {
        if (entity != null && entity.validateUpdateEntity()) {
            dao.update(entity);
        } else {
            Log.e("Error alarm update -- Error Validation");
        }
    }

    /**
     * Método para borrar una alarma por su id
     *
     * @param id: id alarma
     */
    public void deleteById(long id) {
        // Only positive ids reach the DAO. Zero and negative ids are logged and ignored.
        if (id > 0L) {
            dao.deleteByKey(id);
        } else {
            Log.e("Error alarm delete -- id not valid");
        }
    }

    /**
     * Método para insertar varias alarmas
     *
     * @param lAlarms: Lista que contiene las alarmas a insertar
     */
    public void insertAll(List<Alarm> lAlarms) {
        // The list must be non-null and modifiable. Null and invalid entries are removed from the
        // caller's own list, so afterwards it holds only what was inserted.
        if (lAlarms.size() > 0) {
            Iterator<Alarm> iter = lAlarms.iterator();
            while (iter.hasNext()) {
                Alarm mEntity = iter.next();
                if (mEntity == null || !mEntity.validateEntity()) {
                    iter.remove();
                    Log.e("AlarmRepository insertAll - Validation error");
                }
            }
            // The survivors are inserted in one transaction. If every entry was removed, an empty
            // list is passed.
            dao.insertInTx(lAlarms);
        }
    }

    /**
     * Método que actualiza una lista de alarmas
     *
     * @param lAlarm: Lista que contiene las alarmas a actualizar
     */
    public void updateAll(List<Alarm> lAlarm) {
        if (lAlarm.size() > 0) {
            Iterator<Alarm> iter = lAlarm.iterator();
            while (iter.hasNext()) {
                Alarm mEntity = iter.next();
                if (mEntity == null || !mEntity.validateUpdateEntity()) {
                    iter.remove();
                    Log.e("AlarmRepository updateAll - Validation error");
                }
            }
            dao.updateInTx(lAlarm);
        }
    }

    /**
     * Método para eliminar las alarmas activadas por tipo
     *
     * @param type: tipo de servicio
     */
    public void deleteByType(String type) {
        // Only activated alarms of this type are deleted. Inactive alarms of the same type remain.
        List<Alarm> deleteList = getActivatedAlarmsByType(type);
        dao.deleteInTx(deleteList);
    }

    /**
     * Método para eliminar todas las alarmas
     */
    public void deleteAll() {
        dao.deleteAll();
    }

    /**
     * Método que devuelve todas las alarmas
     *
     * @return Lista
     */
    public List<Alarm> getAll() {
        return dao.loadAll();
    }

    /**
     * Método que devuelve las alarmas activadas por tipo
     *
     * @param type: tipo de servicio
     * @return Lista de alarmas
     */
    public List<Alarm> getActivatedAlarmsByType(String type) {
        QueryBuilder<Alarm> qb = dao.queryBuilder();
        // like() uses SQL LIKE, so '%' and '_' in type act as wildcards. Plain text matches the
        // whole value, ignoring ASCII case.
        return qb.where(qb.and(AlarmDao.Properties.Service.like(type), AlarmDao.Properties.Activated.eq(true))).list();
    }

    /**
     * Método que devuelve las alarmas por tipo
     *
     * @param type: tipo de servicio
     * @return Lista de alarmas
     */
    public List<Alarm> getAlarmsByType(String type) {
        QueryBuilder<Alarm> qb = dao.queryBuilder();
        return qb.where(AlarmDao.Properties.Service.like(type)).list();
    }

    /**
     * Método que busca por el id de la alarma
     *
     * @param id: id de la alarma
     * @return: boolean
     */
    public boolean findById(long id) {
        QueryBuilder<Alarm> qb = dao.queryBuilder();
        return qb.where(AlarmDao.Properties.Id.eq(id)).list().size() > 0;
    }

    /**
     * Método que cuenta el número de alarmas
     *
     * @return: número de alarmas
     */
    public int count() {
        // The DAO count is a long and is narrowed to int here.
        return (int) dao.count();
    }
}
