/*
 * Records one traffic sample for an app: a date, a type string, a roaming flag, transmitted and
 * received amounts, and appId, which links to an AppDataList row. After a DaoSession attaches
 * itself through __setDaoSession, the entity can load its linked AppDataList lazily and can
 * delete, update or refresh itself through its own DAO. Without a session those calls throw
 * DaoException. The validate methods check the required fields and then clamp transmit and
 * received to zero or more.
 */
package com.veldato.datalib.database.greendao;

import de.greenrobot.dao.DaoException;

public class AppDataRegister {

    private Long id;
    private Long date;
    private String type;
    private Boolean roaming;
    private Long transmit;
    private Long received;
    /**
     * Key of the linked AppDataList; being a primitive, it is never null and defaults to 0.
     */
    private long appId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AppDataRegisterDao myDao;

    /**
     * Cached target of appId. appDataList__resolvedKey records which appId it was loaded for, so
     * changing appId triggers a reload.
     */
    private AppDataList appDataList;
    private Long appDataList__resolvedKey;


    public AppDataRegister() {
    }

    public AppDataRegister(Long id) {
        this.id = id;
    }

    public AppDataRegister(Long id, Long date, String type, Boolean roaming, Long transmit, Long received, long appId) {
        this.id = id;
        this.date = date;
        this.type = type;
        this.roaming = roaming;
        this.transmit = transmit;
        this.received = received;
        this.appId = appId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Keeps the session for loading relations and takes this entity's DAO from it; passing
        // null detaches both.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAppDataRegisterDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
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

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    /** To-one relationship, resolved on first access. */
    public AppDataList getAppDataList() {
        // Reloads only when nothing has been resolved yet or when appId has changed since the last
        // load. For example, after a load for 3 followed by setAppId(7), the next call reads row
        // 7. load may return null when no row has the key, and that null is then cached for the
        // key.
        long __key = this.appId;
        if (appDataList__resolvedKey == null || !appDataList__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AppDataListDao targetDao = daoSession.getAppDataListDao();
            AppDataList appDataListNew = targetDao.load(__key);
            // The target and its key are replaced together under the lock, so another thread never
            // sees one updated without the other; the load itself runs outside the lock.
            synchronized (this) {
                appDataList = appDataListNew;
            	appDataList__resolvedKey = __key;
            }
        }
        return appDataList;
    }

    public void setAppDataList(AppDataList appDataList) {
        // appId is a primitive and cannot represent a missing link, so a null target is rejected.
        if (appDataList == null) {
            throw new DaoException("To-one property 'appId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.appDataList = appDataList;
            // Unboxing the target's id requires it to have one already, so a null id throws
            // NullPointerException here. Setting the resolved key to the same value lets the next
            // getAppDataList return this object without a query.
            appId = appDataList.getId();
            appDataList__resolvedKey = appId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao stays null until __setDaoSession is called with a non-null session.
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
     * Valid when type is non-empty, roaming, received and transmit are set, and date is positive;
     * id and appId are not checked. Because the result is fixed before clamping, a null transmit
     * fails validation even though transmit is 0L afterwards.
     */
    public boolean validateInsertEntity() {
        boolean validEntity = false;
        if (type != null &&
                !type.equals("") &&
                roaming != null &&
                received != null &&
                transmit != null &&
                date != null &&
                date > 0) {
            validEntity = true;
        }

        checkTransmit();
        checkReceived();
        return validEntity;
    }

    /**
     * Applies the insert rules and also requires a non-null id, which an update needs.
     */
    public boolean validateUpdateEntity() {
        boolean validEntity = false;
        if (id != null &&
                type != null &&
                !type.equals("") &&
                roaming != null &&
                received != null &&
                transmit != null &&
                date != null &&
                date > 0) {
            validEntity = true;
        }

        checkTransmit();
        checkReceived();
        return validEntity;
    }


    /**
     * Only checks that a row key is present.
     */
    public boolean validateId(){
        boolean validId = false;
        if(id != null){
            validId = true;
        }
        return validId;
    }

    /**
     * A null or negative transmit becomes 0L; for example -20 becomes 0 and 35 is kept.
     */
    private void checkTransmit() {
        if (transmit == null || transmit < 0) {
            transmit = 0L;
        }

    }

    /**
     * Applies the same rule to received: null or negative becomes 0L.
     */
    private void checkReceived() {
        if (received == null || received < 0) {
            received = 0L;
        }
    }

}
