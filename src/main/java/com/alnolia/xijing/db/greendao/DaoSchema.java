/*
 * Defines greenDAO schema version 3 with two tables, one per DAO, and builds sessions over an open
 * database. The open helper creates both tables on first open; when the file holds an older
 * version, it drops and recreates them, so existing rows are lost on upgrade. Constructing
 * DaoSchema registers both DAO classes in daoConfigMap, which DaoSession later looks up. Any new
 * DAO must therefore be added here, to createAllTables, to dropAllTables and to DaoSession
 * together.
 */
package com.alnolia.xijing.db.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 3): knows all DAOs.
*/
public class DaoSchema extends AbstractDaoMaster {
    /**
     * The helper stores this number in the database file; raising it makes the helper call
     * onUpgrade on older files, which wipes both tables.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        MaterialFileEntityDao.createTable(db, ifNotExists);
        KkStatisticSqlEntityDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        MaterialFileEntityDao.dropTable(db, ifExists);
        KkStatisticSqlEntityDao.dropTable(db, ifExists);
    }
    
    public static abstract class BaseSchemaOpenHelper extends DatabaseOpenHelper {
        public BaseSchemaOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }
        public BaseSchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
           super(context, name, factory, SCHEMA_VERSION);
        }
        
        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs for a freshly created database file, so the tables are created without
            // IF NOT EXISTS.
            createAllTables(db, false);
        }
    }
    
    public static class SchemaOpenHelper extends BaseSchemaOpenHelper {
        public SchemaOpenHelper(Context context, String name) {
            super(context, name);
        }
        public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Drops with IF EXISTS so that a missing table does not make the upgrade fail, then
            // recreates the tables through onCreate.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /** Opens a session; the helper used drops all tables on upgrade. */
    public static DaoSession openSession(Context context, String name) {
        // Each call opens its own helper and database, so this session is separate from the one
        // DbManager keeps.
        Database db = new SchemaOpenHelper(context, name).getWritableDb();
        DaoSchema DaoSchema = new DaoSchema(db);
        return DaoSchema.newSession();
    }
    
    public DaoSchema(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }
    
    public DaoSchema(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(MaterialFileEntityDao.class);
        registerDaoClass(KkStatisticSqlEntityDao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
