/*
 * Holds a traffic record with the same data as AppDataRegister (type, roaming flag, transmit and
 * received amounts, and date) and links it to an AppDataList row through app_id. A DaoSession
 * attached through __setDaoSession lets the entity resolve that link lazily and delete, update or
 * refresh itself through AppLatestDataRegisterDao. Each of these calls throws DaoException while
 * the entity is detached. Validation checks the required fields and then forces transmit and
 * received to be non-negative.
 */
package com.veldato.datalib.database.greendao;

import de.greenrobot.dao.DaoException;

public class AppLatestDataRegister {

    private Long id;
    private String type;
    private Boolean roaming;
    private Long transmit;
    private Long received;
    private Long date;
    /**
     * Key of the linked AppDataList; as a primitive it defaults to 0 and can never be null.
     */
    private long app_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AppLatestDataRegisterDao myDao;

    /**
     * Loaded target of app_id, paired with appDataList__resolvedKey, which holds the app_id it
     * belongs to so that a changed app_id forces a fresh load.
     */
    private AppDataList appDataList;
    private Long appDataList__resolvedKey;


    public AppLatestDataRegister() {
    }

    public AppLatestDataRegister(Long id) {
        this.id = id;
    }

    public AppLatestDataRegister(Long id, String type, Boolean roaming, Long transmit, Long received, Long date, long app_id) {
        this.id = id;
        this.type = type;
        this.roaming = roaming;
        this.transmit = transmit;
        this.received = received;
        this.date = date;
        this.app_id = app_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Derives myDao from the given session, so attaching a null session also leaves the entity
        // without a DAO.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAppLatestDataRegisterDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getRoaming() {
        return roaming;
    }

    public void setRoaming(Boolean roaming) {
        this.roaming = roaming;
    }

    public Long getTransmit() {
        return transmit;
    }

    public void setTransmit(Long transmit) {
        this.transmit = transmit;
    }

    public Long getReceived() {
        return received;
    }

    public void setReceived(Long received) {
        this.received = received;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public long getApp_id() {
        return app_id;
    }

    public void setApp_id(long app_id) {
        this.app_id = app_id;
    }

    /** To-one relationship, resolved on first access. */
    public AppDataList getAppDataList() {
        // A query runs only on the first access or after app_id has changed. For example, an
        // entity last resolved for 4 whose app_id is now 9 loads row 9. A missing row yields null,
        // which is cached against that key.
        long __key = this.app_id;
        if (appDataList__resolvedKey == null || !appDataList__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AppDataListDao targetDao = daoSession.getAppDataListDao();
            AppDataList appDataListNew = targetDao.load(__key);
            // Writing both fields under the lock keeps the cached target and its key consistent
            // for other threads; the database read happens before the lock is taken.
            synchronized (this) {
                appDataList = appDataListNew;
            	appDataList__resolvedKey = __key;
            }
        }
        return appDataList;
    }

    public void setAppDataList(AppDataList appDataList) {
        // A null target would leave app_id without a value, so it is refused with DaoException.
        if (appDataList == null) {
            throw new DaoException("To-one property 'app_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.appDataList = appDataList;
            // The target's Long id is unboxed into app_id, so the target must already carry an id;
            // a null id throws NullPointerException. The resolved key is set to match, so no later
            // query is made for this target.
            app_id = appDataList.getId();
            appDataList__resolvedKey = app_id;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // delete, update and refresh all need a session attached first, otherwise myDao is null.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    /**
     * True when type is non-empty, roaming, received and transmit are present, and date is greater
     * than 0; neither id nor app_id is checked. Clamping happens after the result is decided, so a
     * null received still fails validation but is stored as 0L afterwards.
     */
    public boolean validateEntity() {
        boolean state = false;
        if (type != null &&
                !type.equals("") &&
                roaming != null &&
                received != null &&
                transmit != null &&
                date != null &&
                date > 0) {
            state = true;
        }
        checkTransmit();
        checkReceived();
        return state;
    }

    /**
     * Adds the requirement of a non-null id to the validateEntity rules.
     */
    public boolean validateUpdateEntity() {
        boolean state = false;
        if (id != null &&
                type != null &&
                !type.equals("") &&
                roaming != null &&
                received != null &&
                transmit != null &&
                date != null &&
                date > 0) {
            state = true;
        }
        checkTransmit();
        checkReceived();
        return state;
    }


    /**
     * Succeeds whenever an id is present, regardless of the other fields.
     */
    public boolean validateId(){
        boolean validId = false;
        if(id != null){
            validId = true;
        }
        return validId;
    }

    /**
     * Null or negative transmit becomes 0L; for example -3 becomes 0.
     */
    private void checkTransmit() {
        if (transmit == null || transmit < 0) {
            transmit = 0L;
        }

    }

    /**
     * Null or negative received becomes 0L, as for transmit.
     */
    private void checkReceived() {
        if (received == null || received < 0) {
            received = 0L;
        }
    }

}
