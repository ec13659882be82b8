/*
 * Keeps one process-wide greenDAO stack for the database file ttkk_android_db, and getInstance
 * returns the lazily created singleton. init must run with a Context before any getter, because
 * until then all four getters return null. init opens the writable database through the schema
 * helper, wraps it in DaoSchema and opens one DaoSession that callers share.
 */
package com.alnolia.xijing.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alnolia.xijing.db.greendao.DaoSchema;
import com.alnolia.xijing.db.greendao.DaoSession;

public class DbManager {

    public static final String DATABASE_NAME = "ttkk_android_db";

    private static DbManager instance;

    private DbManager() {
    }

    public static DbManager getInstance() {
        if (instance == null) {
            synchronized (DbManager.class) {
                if (instance == null) {
                    instance = new DbManager();
                }
            }
        }
        return instance;
    }

    private DaoSchema daoMaster;
    private DaoSession daoSession;
    private DaoSchema.SchemaOpenHelper helper;
    private SQLiteDatabase database;

    /**
     * Each call builds a new helper, database and session, replacing the earlier ones.
     */
    public void init(Context context) {
        helper = new DaoSchema.SchemaOpenHelper(context, DATABASE_NAME, null);
        database = helper.getWritableDatabase();
        daoMaster = new DaoSchema(database);
        daoSession = daoMaster.newSession();
    }

    public DaoSchema getDaoMaster() {
        return daoMaster;
    }

    public DaoSchema.SchemaOpenHelper getHelper() {
        return helper;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }


}
