/*
 * Maps RateData entities to and from the RATE_DATA SQLite table through the greenDAO AbstractDao
 * hooks for statement binding, cursor reading and key handling. Column order is shared by the
 * Properties ordinals, the CREATE TABLE list and the indexes in bindValues and readEntity, and all
 * of them must change together. Binding uses ordinal + 1 because SQLite statement parameters are
 * 1-based. The key is the id, stored in _id and copied back from the row id after an insert.
 */
package com.veldato.datalib.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table RATE_DATA.
*/
public class RateDataDao extends AbstractDao<RateData, Long> {

    public static final String TABLENAME = "RATE_DATA";

    /**
     * Properties of entity RateData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal must match the column position read from cursors. Id is the only
         * primary key and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Block = new Property(1, Long.class, "block", false, "BLOCK");
        public final static Property CostBlock = new Property(2, Double.class, "costBlock", false, "COST_BLOCK");
        public final static Property CostType = new Property(3, Integer.class, "costType", false, "COST_TYPE");
        public final static Property LimitData = new Property(4, Long.class, "limitData", false, "LIMIT_DATA");
        public final static Property BillingName = new Property(5, String.class, "billingName", false, "BILLING_NAME");
    }


    public RateDataDao(DaoConfig config) {
        super(config);
    }
    
    public RateDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is declared INTEGER PRIMARY KEY, it aliases SQLite's rowid, so inserting
        // with a null id produces a generated value.
        db.execSQL("CREATE TABLE " + constraint + "'RATE_DATA' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'BLOCK' INTEGER," + // 1: block
                "'COST_BLOCK' REAL," + // 2: costBlock
                "'COST_TYPE' INTEGER," + // 3: costType
                "'LIMIT_DATA' INTEGER," + // 4: limitData
                "'BILLING_NAME' TEXT);"); // 5: billingName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists set, dropping a table that is absent does not raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RATE_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RateData entity) {
        // Statements are reused between entities, and a null field is simply left unbound. Without
        // clearing first, such a parameter would keep the previous entity's value instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long block = entity.getBlock();
        if (block != null) {
            stmt.bindLong(2, block);
        }
 
        Double costBlock = entity.getCostBlock();
        if (costBlock != null) {
            stmt.bindDouble(3, costBlock);
        }
 
        Integer costType = entity.getCostType();
        if (costType != null) {
            // SQLite has one integer storage class, so the Integer is bound as a long and read
            // back with getInt.
            stmt.bindLong(4, costType);
        }
 
        Long limitData = entity.getLimitData();
        if (limitData != null) {
            stmt.bindLong(5, limitData);
        }
 
        String billingName = entity.getBillingName();
        if (billingName != null) {
            stmt.bindString(6, billingName);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, and a NULL value yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RateData readEntity(Cursor cursor, int offset) {
        // Offset is where this entity's columns begin in the cursor row, so the six columns are
        // read at offset + 0 to offset + 5. Each NULL column becomes a null field rather than 0.
        RateData entity = new RateData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // block
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // costBlock
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // costType
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // limitData
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // billingName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RateData entity, int offset) {
        // Fills an existing instance in place, using the same column mapping as the constructor
        // path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBlock(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCostBlock(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setCostType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setLimitData(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setBillingName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RateData entity, long rowId) {
        // Stores the SQLite row id as the entity's id, so later update or delete calls by key find
        // the inserted row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RateData entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run update operations for this entity.
        return true;
    }
    
}
