/*
 * Maps WidgetConfig objects to the WIDGET_CONFIG table: it creates and drops the table, binds
 * entity fields to insert and update statements, and rebuilds entities from cursor rows. Property
 * ordinals 0 to 3, statement parameters 1 to 4 and cursor columns offset+0 to offset+3 all follow
 * the same column order, so they must change together.
 */
package com.albelio.datamanagermonitor.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "WIDGET_CONFIG".
*/
public class WidgetConfigDao extends AbstractDao<WidgetConfig, Long> {

    public static final String TABLENAME = "WIDGET_CONFIG";

    /**
     * Properties of entity WidgetConfig.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the _id column, and the true flag marks it as the primary key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Widgetid = new Property(1, Integer.class, "widgetid", false, "WIDGETID");
        public final static Property Typewidget = new Property(2, Integer.class, "typewidget", false, "TYPEWIDGET");
        public final static Property Typedata = new Property(3, Integer.class, "typedata", false, "TYPEDATA");
    };


    public WidgetConfigDao(DaoConfig config) {
        super(config);
    }
    
    public WidgetConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'WIDGET_CONFIG' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'WIDGETID' INTEGER," + // 1: widgetid
                "'TYPEWIDGET' INTEGER," + // 2: typewidget
                "'TYPEDATA' INTEGER);"); // 3: typedata
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WIDGET_CONFIG'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WidgetConfig entity) {
        // The statement is reused, and a null field below is skipped rather than bound, so without
        // this clear a value from the previous entity would stay in that slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 as NULL, so SQLite assigns the next row id for the
            // INTEGER PRIMARY KEY column.
            stmt.bindLong(1, id);
        }
 
        Integer widgetid = entity.getWidgetid();
        if (widgetid != null) {
            stmt.bindLong(2, widgetid);
        }
 
        Integer typewidget = entity.getTypewidget();
        if (typewidget != null) {
            stmt.bindLong(3, typewidget);
        }
 
        Integer typedata = entity.getTypedata();
        if (typedata != null) {
            stmt.bindLong(4, typedata);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets callers read an entity whose columns do not start at cursor column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public WidgetConfig readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first because getLong and getInt return primitives
        // and cannot express NULL.
        WidgetConfig entity = new WidgetConfig( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // widgetid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // typewidget
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // typedata
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WidgetConfig entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setWidgetid(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTypewidget(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTypedata(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    @Override
    protected Long updateKeyAfterInsert(WidgetConfig entity, long rowId) {
        // Storing the SQLite row id as the key lets later update or delete calls with this same
        // object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WidgetConfig entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
