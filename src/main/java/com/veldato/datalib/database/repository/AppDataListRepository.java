package com.veldato.datalib.database.repository;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.greendao.AppDataListDao;
import com.veldato.datalib.database.greendao.DaoSession;
import com.veldato.datalib.utils.Log;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Repositorio AppDataList que contiene la base de datos de las aplicaciones
 * que están instaladas en el terminal.
 */

public class AppDataListRepository {
    final DaoSession daoSession = DataLibApplication.getDaoSession();
    final AppDataListDao dao = daoSession.getAppDataListDao();

    public AppDataListRepository(Context context) {

    }

    /**
     * Método que inserta una aplicación
     *
     * @param entity: aplicación
     * @return: -1 si no se ha insertado la aplicación
     */
    public long insert(AppDataList entity) {
        long insert;
        // Returns the row id from the DAO, or -1 when the entity is null or fails validation.
        if (entity != null && entity.validateInsertEntity()) {
            insert = dao.insert(entity);
        } else {
            Log.e("AppDataListRepository insert - Validation error");
            insert = -1;
        }
        return insert;
    }

    /**
     * Método que actualiza una aplicación
     *
     * @param entity: aplicación
     */
    public void update(AppDataList entity) {
        // An invalid entity is ignored without any log, unlike insert.
        if (entity != null && entity.validateUpdateEntity()) {
            dao.update(entity);
        }
    }

    /**
     * Método que realiza el check de la aplicación
     *
     * @param packageName: Nombre del paquete de la aplicación
     * @return: true/false si se ha procesado el cambio en la app
     */
    public boolean checkApp(String packageName) {
        // False when no app matches the package or it fails update validation. True does not
        // confirm that update() wrote the row.
        boolean result = true;
        AppDataList appDataList = getAppByPackageName(packageName);
        if (appDataList != null && appDataList.validateUpdateEntity()) {
            appDataList.setCheckApp(true);
            update(appDataList);
        } else {
            Log.e("Datalib checkApp - Null appDataList return from method getAppByPackageName.");
            result = false;
        }
        return result;
    }

    /**
     * Método que realiza el uncheck de la aplicación
     *
     * @param packageName: Nombre del paquete de la aplicación
     * @return: true/false si se ha procesado el cambio en la app
     */
    public boolean uncheckApp(String packageName) {
        // Mirrors checkApp but starts from false and sets true only after the update call.
        boolean result = false;
        AppDataList appDataList = getAppByPackageName(packageName);
        if (appDataList != null && appDataList.validateUpdateEntity()) {
            appDataList.setCheckApp(false);
            update(appDataList);
            result = true;
        } else {
            Log.e("Datalib uncheckApp - Null appDataList return from method getAppByPackageName.");
        }
        return result;
    }


    /**
     * Método para insertar una lista de aplicaciones
     *
     * @param entities: array que contiene las aplicaciones a insertar
     */
    public void insertAll(final List<AppDataList> entities) {
        // Same in-place filtering as updateAll: null and invalid entries are removed from the
        // caller's list before the transactional insert.
        if (entities.size() > 0) {
            Iterator<AppDataList> iter = entities.iterator();
            while (iter.hasNext()) {
                AppDataList mEntity = iter.next();
                if (mEntity == null || !mEntity.validateInsertEntity()) {
                    iter.remove();
                    Log.e("AppDataListRepository insertAll - Validation error");
                }
            }
            dao.insertInTx(entities);
        }
    }

    /**
     * Método para actualizar una lista de aplicaciones
     *
     * @param entities: Array que contiene las aplicaciones a actualizar
     */
    public void updateAll(final List<AppDataList> entities) {
        if (entities.size() > 0) {
            Iterator<AppDataList> iter = entities.iterator();
            while (iter.hasNext()) {
                AppDataList mEntity = iter.next();
                // Entries removed here disappear from the caller's list. Callers that pass a
                // loaded list, like resetDataCounters, silently skip rows that fail validation.
                if (mEntity == null || !mEntity.validateUpdateEntity()) {
                    iter.remove();
                    Log.e("AppDataListRepository updateAll - Validation error");
                }
            }
            dao.updateInTx(entities);
        }
    }

    /**
     * Método para eliminar todas las aplicaciones
     */
    public void deleteAll() {
        dao.deleteAll();
    }

    /**
     * Método que actualiza el nombre de todas las aplicaciones a partir de su
     * nombre de paquete; si no se encuentra, se usa el UID como nombre
     *
     * @param context
     */
    public void updateAllNamesByPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        List<AppDataList> list = dao.loadAll();
        if (list.size() > 0) {
            for (AppDataList appDataList : list) {
                // The uid is set as the name first, so a package the PackageManager cannot find
                // keeps it. Uid 10123 with no installed package ends up named "10123".
                appDataList.setName(String.valueOf(appDataList.getUid()));
                try {
                    ApplicationInfo app = pm.getApplicationInfo(appDataList.getPackageName(), 0);
                    appDataList.setName(context.getPackageManager().getApplicationLabel(app).toString());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Every loaded row is written back in one transaction, minus any that fail
            // validateUpdateEntity.
            updateAll(list);
        }
    }

    /**
     * Método que resetea todos los contadores de las aplicaciones
     */
    public void resetDataCounters(){
        // Zeroes all four counters on every row. Rows that fail update validation keep their old
        // counters in the database.
        List<AppDataList> list = getAll();
        for (AppDataList app : list) {
            app.setTotalWifiRoaming(0L);
            app.setTotalWifi(0L);
            app.setTotalMobile(0L);
            app.setTotalMobileRoaming(0L);
        }
        updateAll(list);
    }

    /**
     * Método que devuelve una aplicación por su UID
     *
     * @param uid: UID de la App
     * @return: AppDataList
     */
    public AppDataList getAppByUid(long uid) {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        // limit(1) guarantees unique() never sees two rows. The result is an unordered first
        // match, or null when none exists.
        return qb.where(AppDataListDao.Properties.Uid.eq(uid)).limit(1).unique();
    }

    /**
     * Método que devuelve una aplicación por su ID
     *
     * @param id: ID de la aplicación
     * @return: AppDataList
     */
    public AppDataList getAppById(long id) {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        return qb.where(AppDataListDao.Properties.Id.eq(id)).limit(1).unique();
    }

    /**
     * Método que devuelve una aplicación por su package Name
     *
     * @param packageName: nombre del paquete de la app
     * @return: AppDataList
     */
    public AppDataList getAppByPackageName(String packageName) {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        // Matching uses LIKE, so '_' in a package name matches any single character and ASCII case
        // is ignored.
        return qb.where(AppDataListDao.Properties.PackageName.like(packageName)).limit(1).unique();
    }

    /**
     * Método que verifica si hay una aplicación ya con ese UID
     *
     * @param uid: UID de la aplicación
     * @return: -1 si no existe o el ID de la aplicación.
     */
    public long existsPID(int uid) {
        // -1 means no app with this uid. Otherwise the result is the id of the first match, in no
        // defined order.
        long id = -1L;
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        AppDataList previous = qb.where(AppDataListDao.Properties.Uid.eq(uid)).limit(1).unique();
        if (previous != null) {
            id = previous.getId();
        }
        return id;
    }

    /**
     * Método que devuelve la ultima aplicación insertada
     *
     * @return AppDataList
     */
    public AppDataList find_last() {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        // The highest id, taken as the latest insert. Null on an empty table.
        return qb.orderDesc(AppDataListDao.Properties.Id).limit(1).unique();
    }

    /**
     * Método que devuelve todas las aplicaciones
     *
     * @return Listado de aplicaciones
     */
    public List<AppDataList> getAll() {
        return dao.loadAll();
    }

    /**
     * Método que devuelve todos los IDs de aplicaciones que están seleccionadas por el usuario
     *
     * @return Listado de IDs, o null si no hay ninguna
     */
    public ArrayList<Long> getIdsChecked() {
        // Null rather than an empty list when no app is checked, so callers must test for null.
        ArrayList<Long> listaIds = null;
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        qb.where(AppDataListDao.Properties.CheckApp.eq(true));
        List<AppDataList> list = qb.list();
        int size = qb.list().size();
        if (size > 0) {
            listaIds = new ArrayList<>(size);
            for (AppDataList app : list) {
                listaIds.add(app.getId());
            }
        }
        return listaIds;
    }


    /**
     * Método que devuelve todas las aplicaciones desinstaladas que tienen el mismo UID
     *
     * @param uid: UID de la aplicación
     * @return: Listado de aplicaciones
     */
    public List<AppDataList> getAllUninstallByUid(int uid) {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        qb.where(qb.and(
                AppDataListDao.Properties.Uninstall.eq(true),
                AppDataListDao.Properties.Uid.eq(uid)));

        List<AppDataList> listApps = qb.list();

        return listApps;
    }

    /**
     * Método que devuelve todas las aplicaciones que están instaladas que tienen el mismo UID.
     *
     * @param uid: UID de la aplicación
     * @return: Listado de aplicaciones
     */
    public List<AppDataList> getAllInstallAppByUid(int uid) {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        qb.where(qb.and(
                AppDataListDao.Properties.Uninstall.eq(false),
                AppDataListDao.Properties.Uid.eq(uid)));

        List<AppDataList> listApps = qb.list();

        return listApps;
    }

    // Los find_all no filtran por las aplicaciones chequeadas por el usuario.

    public List<AppDataList> find_all_with_mobile_data() {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        // gt(0) leaves out rows whose counter is zero or NULL.
        return qb.where(AppDataListDao.Properties.TotalMobile.gt(0)).list();
    }

    public List<AppDataList> find_all_with_wifi_data() {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        return qb.where(AppDataListDao.Properties.TotalWifi.gt(0)).list();
    }

    public List<AppDataList> find_all_with_roaming_data() {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        return qb.where(AppDataListDao.Properties.TotalMobileRoaming.gt(0)).list();
    }

    public AppDataList find_byBetter_Wifi() {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        // In SQLite, NULLs sort lowest, so a descending order puts them last. This returns null
        // only when the table is empty.
        return qb.orderDesc(AppDataListDao.Properties.TotalWifi).limit(1).unique();
    }

    public AppDataList find_byBetter_Mobile() {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        return qb.orderDesc(AppDataListDao.Properties.TotalMobile).limit(1).unique();
    }

    public AppDataList find_byBetter_Roaming() {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        return qb.orderDesc(AppDataListDao.Properties.TotalMobileRoaming).limit(1).unique();
    }

    public List<AppDataList> getAllWithConsumption() {
        QueryBuilder<AppDataList> qb = dao.queryBuilder();
        // Any one of the four counters being positive is enough to include a row.
        return qb.where(qb.or(AppDataListDao.Properties.TotalMobile.gt(0),
                AppDataListDao.Properties.TotalMobileRoaming.gt(0),
                AppDataListDao.Properties.TotalWifi.gt(0),
                AppDataListDao.Properties.TotalWifiRoaming.gt(0))).list();
    }

    /**
     * Método que cuenta el número de aplicaciones
     *
     * @return: número de aplicaciones
     */
    public int count() {
        // The DAO count is a long and is narrowed to int here.
        return (int) dao.count();
    }
}
