package com.veldato.datalib.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table RATE_HIERARCHY.
*/
public class RateHierarchyDao extends AbstractDao<RateHierarchy, Long> {

    public static final String TABLENAME = "RATE_HIERARCHY";

    /**
     * Properties of entity RateHierarchy.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IdRate = new Property(1, Integer.class, "idRate", false, "ID_RATE");
        public final static Property IdNextRate = new Property(2, Integer.class, "idNextRate", false, "ID_NEXT_RATE");
        public final static Property Priority = new Property(3, Integer.class, "priority", false, "PRIORITY");
        public final static Property TypeHierarchy = new Property(4, Integer.class, "typeHierarchy", false, "TYPE_HIERARCHY");
    };


    public RateHierarchyDao(DaoConfig config) {
        super(config);
    }
    
    public RateHierarchyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'RATE_HIERARCHY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ID_RATE' INTEGER," + // 1: idRate
                "'ID_NEXT_RATE' INTEGER," + // 2: idNextRate
                "'PRIORITY' INTEGER," + // 3: priority
                "'TYPE_HIERARCHY' INTEGER);"); // 4: typeHierarchy
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RATE_HIERARCHY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RateHierarchy entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer idRate = entity.getIdRate();
        if (idRate != null) {
            stmt.bindLong(2, idRate);
        }
 
        Integer idNextRate = entity.getIdNextRate();
        if (idNextRate != null) {
            stmt.bindLong(3, idNextRate);
        }
 
        Integer priority = entity.getPriority();
        if (priority != null) {
            stmt.bindLong(4, priority);
        }
 
        Integer typeHierarchy = entity.getTypeHierarchy();
        if (typeHierarchy != null) {
            stmt.bindLong(5, typeHierarchy);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RateHierarchy readEntity(Cursor cursor, int offset) {
        RateHierarchy entity = new RateHierarchy( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // idRate
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // idNextRate
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // priority
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // typeHierarchy
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RateHierarchy entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdRate(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setIdNextRate(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setPriority(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTypeHierarchy(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RateHierarchy entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RateHierarchy entity) {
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
