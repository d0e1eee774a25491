/*
 * Maps AppDataList objects to rows of the APP_DATA_LIST SQLite table for greenDAO's AbstractDao.
 * Column order is fixed by the Properties ordinals 0 to 9. createTable, bindValues and both
 * readEntity methods all depend on that same order, so a new column must be placed at the same
 * position in each. Writes go through bindValues with 1-based statement indexes, reads go through
 * a cursor offset, and the row id that an insert produces is written back into the entity.
 */
package com.veldato.datalib.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "APP_DATA_LIST".
*/
public class AppDataListDao extends AbstractDao<AppDataList, Long> {

    public static final String TABLENAME = "APP_DATA_LIST";

    /**
     * Properties of entity AppDataList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives an ordinal, a Java type, a field name, a primary-key flag and a
         * column name; Id is the only key and maps to SQLite's _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, int.class, "uid", false, "UID");
        public final static Property PackageName = new Property(2, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property CheckApp = new Property(4, boolean.class, "checkApp", false, "CHECK_APP");
        public final static Property TotalMobile = new Property(5, long.class, "totalMobile", false, "TOTAL_MOBILE");
        public final static Property TotalMobileRoaming = new Property(6, long.class, "totalMobileRoaming", false, "TOTAL_MOBILE_ROAMING");
        public final static Property TotalWifi = new Property(7, long.class, "totalWifi", false, "TOTAL_WIFI");
        public final static Property TotalWifiRoaming = new Property(8, long.class, "totalWifiRoaming", false, "TOTAL_WIFI_ROAMING");
        public final static Property Uninstall = new Property(9, boolean.class, "uninstall", false, "UNINSTALL");
    };


    public AppDataListDao(DaoConfig config) {
        super(config);
    }
    
    public AppDataListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
        // on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id is NOT NULL. An INTEGER PRIMARY KEY column is SQLite's rowid
        // alias, so a row inserted without an id gets the next row id. Booleans are stored as
        // INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "'APP_DATA_LIST' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'UID' INTEGER NOT NULL ," + // 1: uid
                "'PACKAGE_NAME' TEXT NOT NULL ," + // 2: packageName
                "'NAME' TEXT NOT NULL ," + // 3: name
                "'CHECK_APP' INTEGER NOT NULL ," + // 4: checkApp
                "'TOTAL_MOBILE' INTEGER NOT NULL ," + // 5: totalMobile
                "'TOTAL_MOBILE_ROAMING' INTEGER NOT NULL ," + // 6: totalMobileRoaming
                "'TOTAL_WIFI' INTEGER NOT NULL ," + // 7: totalWifi
                "'TOTAL_WIFI_ROAMING' INTEGER NOT NULL ," + // 8: totalWifiRoaming
                "'UNINSTALL' INTEGER NOT NULL );"); // 9: uninstall
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APP_DATA_LIST'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AppDataList entity) {
        // Clearing first stops a reused statement from keeping an id that an earlier entity bound
        // when this entity has none.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so SQLite assigns the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUid());
        // Statement indexes are the property ordinals plus one; packageName is ordinal 2, so it
        // binds at index 3. packageName and name must be non-null here, because bindString rejects
        // null.
        stmt.bindString(3, entity.getPackageName());
        stmt.bindString(4, entity.getName());
        // true is stored as 1 and false as 0, matching the INTEGER column.
        stmt.bindLong(5, entity.getCheckApp() ? 1L: 0L);
        stmt.bindLong(6, entity.getTotalMobile());
        stmt.bindLong(7, entity.getTotalMobileRoaming());
        stmt.bindLong(8, entity.getTotalWifi());
        stmt.bindLong(9, entity.getTotalWifiRoaming());
        stmt.bindLong(10, entity.getUninstall() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, and the id column comes
        // first among them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AppDataList readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset through offset+9; a non-zero CHECK_APP or
        // UNINSTALL value reads as true.
        AppDataList entity = new AppDataList( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // uid
            cursor.getString(offset + 2), // packageName
            cursor.getString(offset + 3), // name
            cursor.getShort(offset + 4) != 0, // checkApp
            cursor.getLong(offset + 5), // totalMobile
            cursor.getLong(offset + 6), // totalMobileRoaming
            cursor.getLong(offset + 7), // totalWifi
            cursor.getLong(offset + 8), // totalWifiRoaming
            cursor.getShort(offset + 9) != 0 // uninstall
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, AppDataList entity, int offset) {
        // Overwrites every field of the given instance in place, using the same column mapping as
        // the readEntity that constructs a new instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.getInt(offset + 1));
        entity.setPackageName(cursor.getString(offset + 2));
        entity.setName(cursor.getString(offset + 3));
        entity.setCheckApp(cursor.getShort(offset + 4) != 0);
        entity.setTotalMobile(cursor.getLong(offset + 5));
        entity.setTotalMobileRoaming(cursor.getLong(offset + 6));
        entity.setTotalWifi(cursor.getLong(offset + 7));
        entity.setTotalWifiRoaming(cursor.getLong(offset + 8));
        entity.setUninstall(cursor.getShort(offset + 9) != 0);
     }
    
    @Override
    protected Long updateKeyAfterInsert(AppDataList entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(AppDataList entity) {
        // A null entity yields a null key instead of throwing.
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
