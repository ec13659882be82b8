/*
 * Maps MaterialFileEntity objects to the MATERIAL_FILE_ENTITY table, which has three columns in
 * this order: a nullable, unique NAME text column and two NOT NULL integer columns,
 * LAST_MODIFY_TIME and FILE_SIZE. bindValues writes the field with ordinal n to parameter n plus
 * one, and readEntity reads it from cursor position offset plus n. The table has no primary key,
 * so the key methods return null or false.
 */
package com.alnolia.xijing.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.alnolia.xijing.download.model.entity.MaterialFileEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "MATERIAL_FILE_ENTITY".
*/
public class MaterialFileEntityDao extends AbstractDao<MaterialFileEntity, Void> {

    public static final String TABLENAME = "MATERIAL_FILE_ENTITY";

    /**
     * Properties of entity MaterialFileEntity.
     */
    public static class Properties {
        /**
         * The ordinals fix the column order: name is 0, lastModifyTime 1 and fileSize 2. The two
         * long fields are stored as 64-bit INTEGER columns.
         */
        public final static Property nameProp = new Property(0, String.class, "name", false, "NAME");
        public final static Property lastModifyTimeProp = new Property(1, long.class, "lastModifyTime", false, "LAST_MODIFY_TIME");
        public final static Property fileSizeProp = new Property(2, long.class, "fileSize", false, "FILE_SIZE");
    }


    public MaterialFileEntityDao(DaoConfig config) {
        super(config);
    }
    
    public MaterialFileEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UNIQUE on NAME makes a second insert with the same non-null name fail with a constraint
        // error, while SQLite still lets several rows hold a NULL name.
        db.execSQL("CREATE TABLE " + constraint + "\"MATERIAL_FILE_ENTITY\" (" + //
                "\"NAME\" TEXT UNIQUE ," + // 0: name
                "\"LAST_MODIFY_TIME\" INTEGER NOT NULL ," + // 1: lastModifyTime
                "\"FILE_SIZE\" INTEGER NOT NULL );"); // 2: fileSize
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MATERIAL_FILE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MaterialFileEntity entity) {
        // Clears the bindings first so that a null name binds NULL rather than keeping a previous
        // entity's string.
        stmt.clearBindings();
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(1, name);
        }
        // The two longs bind at indexes 2 and 3, for ordinals 1 and 2.
        stmt.bindLong(2, entity.getLastModifyTime());
        stmt.bindLong(3, entity.getFileSize());
    }

    /**
     * Repeats the binding above for the platform SQLiteStatement; both overloads must stay in
     * step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MaterialFileEntity entity) {
        stmt.clearBindings();
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(1, name);
        }
        stmt.bindLong(2, entity.getLastModifyTime());
        stmt.bindLong(3, entity.getFileSize());
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    @Override
    public MaterialFileEntity readEntity(Cursor cursor, int offset) {
        // With offset 0, position 0 is NAME, 1 is LAST_MODIFY_TIME and 2 is FILE_SIZE. The longs
        // are read with getLong, so large values keep their full width.
        MaterialFileEntity entity = new MaterialFileEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // name
            cursor.getLong(offset + 1), // lastModifyTime
            cursor.getLong(offset + 2) // fileSize
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MaterialFileEntity entity, int offset) {
        entity.setName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLastModifyTime(cursor.getLong(offset + 1));
        entity.setFileSize(cursor.getLong(offset + 2));
     }
    
    /**
     * The insert rowId is discarded, because there is no key field to hold it.
     */
    @Override
    protected final Void updateKeyAfterInsert(MaterialFileEntity entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    @Override
    public Void getKey(MaterialFileEntity entity) {
        return null;
    }
    
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Returns false, because no property is a primary key.
     */
    @Override
    public boolean hasKey(MaterialFileEntity entity) {
        return false;
    }
    
}
