package com.veldato.datalib.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table APP_LATEST_DATA_REGISTER.
*/
public class AppLatestDataRegisterDao extends AbstractDao<AppLatestDataRegister, Long> {

    public static final String TABLENAME = "APP_LATEST_DATA_REGISTER";

    /**
     * Properties of entity AppLatestDataRegister.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Roaming = new Property(2, Boolean.class, "roaming", false, "ROAMING");
        public final static Property Transmit = new Property(3, Long.class, "transmit", false, "TRANSMIT");
        public final static Property Received = new Property(4, Long.class, "received", false, "RECEIVED");
        public final static Property Date = new Property(5, Long.class, "date", false, "DATE");
        public final static Property App_id = new Property(6, long.class, "app_id", false, "APP_ID");
    };

    private DaoSession daoSession;


    public AppLatestDataRegisterDao(DaoConfig config) {
        super(config);
    }
    
    public AppLatestDataRegisterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'APP_LATEST_DATA_REGISTER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TYPE' TEXT," + // 1: type
                "'ROAMING' INTEGER," + // 2: roaming
                "'TRANSMIT' INTEGER," + // 3: transmit
                "'RECEIVED' INTEGER," + // 4: received
                "'DATE' INTEGER," + // 5: date
                "'APP_ID' INTEGER NOT NULL );"); // 6: app_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APP_LATEST_DATA_REGISTER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AppLatestDataRegister entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        Boolean roaming = entity.getRoaming();
        if (roaming != null) {
            stmt.bindLong(3, roaming ? 1L: 0L);
        }
 
        Long transmit = entity.getTransmit();
        if (transmit != null) {
            stmt.bindLong(4, transmit);
        }
 
        Long received = entity.getReceived();
        if (received != null) {
            stmt.bindLong(5, received);
        }
 
        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(6, date);
        }
        stmt.bindLong(7, entity.getApp_id());
    }

    @Override
    protected void attachEntity(AppLatestDataRegister entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppLatestDataRegister readEntity(Cursor cursor, int offset) {
        AppLatestDataRegister entity = new AppLatestDataRegister( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // roaming
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // transmit
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // received
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // date
            cursor.getLong(offset + 6) // app_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppLatestDataRegister entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRoaming(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setTransmit(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setReceived(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDate(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setApp_id(cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AppLatestDataRegister entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AppLatestDataRegister entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
