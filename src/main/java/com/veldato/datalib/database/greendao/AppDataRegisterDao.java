package com.veldato.datalib.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table APP_DATA_REGISTER.
*/
public class AppDataRegisterDao extends AbstractDao<AppDataRegister, Long> {

    public static final String TABLENAME = "APP_DATA_REGISTER";

    /**
     * Properties of entity AppDataRegister.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, Long.class, "date", false, "DATE");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Roaming = new Property(3, Boolean.class, "roaming", false, "ROAMING");
        public final static Property Transmit = new Property(4, Long.class, "transmit", false, "TRANSMIT");
        public final static Property Received = new Property(5, Long.class, "received", false, "RECEIVED");
        public final static Property AppId = new Property(6, long.class, "appId", false, "APP_ID");
    };

    private DaoSession daoSession;


    public AppDataRegisterDao(DaoConfig config) {
        super(config);
    }
    
    public AppDataRegisterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'APP_DATA_REGISTER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DATE' INTEGER," + // 1: date
                "'TYPE' TEXT," + // 2: type
                "'ROAMING' INTEGER," + // 3: roaming
                "'TRANSMIT' INTEGER," + // 4: transmit
                "'RECEIVED' INTEGER," + // 5: received
                "'APP_ID' INTEGER NOT NULL );"); // 6: appId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APP_DATA_REGISTER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AppDataRegister entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(2, date);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        Boolean roaming = entity.getRoaming();
        if (roaming != null) {
            stmt.bindLong(4, roaming ? 1L: 0L);
        }
 
        Long transmit = entity.getTransmit();
        if (transmit != null) {
            stmt.bindLong(5, transmit);
        }
 
        Long received = entity.getReceived();
        if (received != null) {
            stmt.bindLong(6, received);
        }
        stmt.bindLong(7, entity.getAppId());
    }

    @Override
    protected void attachEntity(AppDataRegister entity) {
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
    public AppDataRegister readEntity(Cursor cursor, int offset) {
        AppDataRegister entity = new AppDataRegister( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // date
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // roaming
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // transmit
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // received
            cursor.getLong(offset + 6) // appId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppDataRegister entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRoaming(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setTransmit(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setReceived(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setAppId(cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AppDataRegister entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AppDataRegister entity) {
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
