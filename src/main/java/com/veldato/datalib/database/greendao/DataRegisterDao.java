package com.veldato.datalib.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DATA_REGISTER.
*/
public class DataRegisterDao extends AbstractDao<DataRegister, Long> {

    public static final String TABLENAME = "DATA_REGISTER";

    /**
     * Properties of entity DataRegister.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, Long.class, "date", false, "DATE");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Roaming = new Property(3, Boolean.class, "roaming", false, "ROAMING");
        public final static Property Cost = new Property(4, Double.class, "cost", false, "COST");
        public final static Property Transmit = new Property(5, Long.class, "transmit", false, "TRANSMIT");
        public final static Property Received = new Property(6, Long.class, "received", false, "RECEIVED");
    };


    public DataRegisterDao(DaoConfig config) {
        super(config);
    }
    
    public DataRegisterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DATA_REGISTER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DATE' INTEGER," + // 1: date
                "'TYPE' TEXT," + // 2: type
                "'ROAMING' INTEGER," + // 3: roaming
                "'COST' REAL," + // 4: cost
                "'TRANSMIT' INTEGER," + // 5: transmit
                "'RECEIVED' INTEGER);"); // 6: received
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DATA_REGISTER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DataRegister entity) {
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
 
        Double cost = entity.getCost();
        if (cost != null) {
            stmt.bindDouble(5, cost);
        }
 
        Long transmit = entity.getTransmit();
        if (transmit != null) {
            stmt.bindLong(6, transmit);
        }
 
        Long received = entity.getReceived();
        if (received != null) {
            stmt.bindLong(7, received);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DataRegister readEntity(Cursor cursor, int offset) {
        DataRegister entity = new DataRegister( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // date
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // roaming
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // cost
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // transmit
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // received
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DataRegister entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRoaming(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCost(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setTransmit(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setReceived(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DataRegister entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DataRegister entity) {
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
