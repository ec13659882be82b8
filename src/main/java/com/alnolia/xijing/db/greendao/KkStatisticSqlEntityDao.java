/*
 * Maps KkStatisticSqlEntity objects to rows of KK_STATISTIC_SQL_ENTITY, a table with 21 columns (U
 * and U0 to U19) and no primary key. Properties gives each field an ordinal that fixes its column
 * position. createTable lays the columns out in that order, bindValues writes a field into SQL
 * parameter ordinal plus one, and readEntity reads it from cursor position offset plus ordinal.
 * Int fields map to NOT NULL INTEGER columns and String fields to nullable TEXT columns. Changing
 * a field means editing Properties, createTable, both bindValues, both readEntity methods and the
 * entity constructor together, and raising SCHEMA_VERSION in DaoSchema.
 */
package com.alnolia.xijing.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.alnolia.xijing.statistics.kk.model.entity.KkStatisticSqlEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "KK_STATISTIC_SQL_ENTITY".
*/
public class KkStatisticSqlEntityDao extends AbstractDao<KkStatisticSqlEntity, Void> {

    /**
     * createTable and dropTable write this table name literally rather than using the constant, so
     * the constant and those strings must agree.
     */
    public static final String TABLENAME = "KK_STATISTIC_SQL_ENTITY";

    /**
     * Properties of entity KkStatisticSqlEntity.
     */
    public static class Properties {
        /**
         * Each Property holds an ordinal, a Java type, a field name, a primary-key flag of false
         * and a column name; ordinal 0 is column U, and the others follow in table order.
         */
        public final static Property propU = new Property(0, int.class, "u", false, "U");
        public final static Property propU0 = new Property(1, String.class, "u0", false, "U0");
        public final static Property propU1 = new Property(2, int.class, "u1", false, "U1");
        public final static Property propU2 = new Property(3, int.class, "u2", false, "U2");
        public final static Property propU3 = new Property(4, String.class, "u3", false, "U3");
        public final static Property propU4 = new Property(5, int.class, "u4", false, "U4");
        public final static Property propU5 = new Property(6, int.class, "u5", false, "U5");
        public final static Property propU6 = new Property(7, int.class, "u6", false, "U6");
        public final static Property propU7 = new Property(8, String.class, "u7", false, "U7");
        public final static Property propU8 = new Property(9, String.class, "u8", false, "U8");
        public final static Property propU9 = new Property(10, String.class, "u9", false, "U9");
        public final static Property propU10 = new Property(11, String.class, "u10", false, "U10");
        public final static Property propU11 = new Property(12, String.class, "u11", false, "U11");
        public final static Property propU12 = new Property(13, String.class, "u12", false, "U12");
        public final static Property propU13 = new Property(14, int.class, "u13", false, "U13");
        public final static Property propU14 = new Property(15, int.class, "u14", false, "U14");
        public final static Property propU15 = new Property(16, String.class, "u15", false, "U15");
        public final static Property propU16 = new Property(17, String.class, "u16", false, "U16");
        public final static Property propU17 = new Property(18, int.class, "u17", false, "U17");
        public final static Property propU18 = new Property(19, int.class, "u18", false, "U18");
        /**
         * This is the highest ordinal, 20, so a row spans 21 columns and readEntity reads
         * positions offset through offset plus 20.
         */
        public final static Property propU19 = new Property(20, String.class, "u19", false, "U19");
    }


    /**
     * This constructor takes a config and no session; DaoSession uses the two-argument constructor
     * below.
     */
    public KkStatisticSqlEntityDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession passes a cloned config here, which ties this DAO to that session's identity
     * scope.
     */
    public KkStatisticSqlEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // on an existing table; DaoSchema's onCreate passes false.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is declared PRIMARY KEY, so SQLite's implicit rowid is the only row identity
        // and duplicate rows are allowed.
        db.execSQL("CREATE TABLE " + constraint + "\"KK_STATISTIC_SQL_ENTITY\" (" + //
                "\"U\" INTEGER NOT NULL ," + // 0: u
                "\"U0\" TEXT," + // 1: u0
                "\"U1\" INTEGER NOT NULL ," + // 2: u1
                "\"U2\" INTEGER NOT NULL ," + // 3: u2
                "\"U3\" TEXT," + // 4: u3
                "\"U4\" INTEGER NOT NULL ," + // 5: u4
                "\"U5\" INTEGER NOT NULL ," + // 6: u5
                "\"U6\" INTEGER NOT NULL ," + // 7: u6
                "\"U7\" TEXT," + // 8: u7
                "\"U8\" TEXT," + // 9: u8
                "\"U9\" TEXT," + // 10: u9
                "\"U10\" TEXT," + // 11: u10
                "\"U11\" TEXT," + // 12: u11
                "\"U12\" TEXT," + // 13: u12
                "\"U13\" INTEGER NOT NULL ," + // 14: u13
                "\"U14\" INTEGER NOT NULL ," + // 15: u14
                "\"U15\" TEXT," + // 16: u15
                "\"U16\" TEXT," + // 17: u16
                "\"U17\" INTEGER NOT NULL ," + // 18: u17
                "\"U18\" INTEGER NOT NULL ," + // 19: u18
                "\"U19\" TEXT);"); // 20: u19
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws an SQL error; onUpgrade passes
        // true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KK_STATISTIC_SQL_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, KkStatisticSqlEntity entity) {
        // Clearing first resets every parameter to NULL, so a null string field on a reused
        // statement writes NULL instead of the previous entity's value.
        stmt.clearBindings();
        // SQL parameters are 1-based, so ordinal 0 binds to index 1 and each field goes to its
        // ordinal plus one.
        stmt.bindLong(1, entity.getU());
 
        String u0 = entity.getU0();
        if (u0 != null) {
            // A null u0 leaves index 2 unbound, which stores NULL in the nullable TEXT column U0.
            stmt.bindString(2, u0);
        }
        // Int fields are always bound, matching the NOT NULL INTEGER columns; bindLong widens each
        // int to long.
        stmt.bindLong(3, entity.getU1());
        stmt.bindLong(4, entity.getU2());
 
        // Ordinal 4 goes to index 5, and a null value leaves that parameter NULL.
        String u3 = entity.getU3();
        if (u3 != null) {
            stmt.bindString(5, u3);
        }
        // Ordinals 5 to 7 go to indexes 6 to 8.
        stmt.bindLong(6, entity.getU4());
        stmt.bindLong(7, entity.getU5());
        stmt.bindLong(8, entity.getU6());
 
        String u7 = entity.getU7();
        if (u7 != null) {
            stmt.bindString(9, u7);
        }
 
        String u8 = entity.getU8();
        if (u8 != null) {
            stmt.bindString(10, u8);
        }
 
        String u9 = entity.getU9();
        if (u9 != null) {
            stmt.bindString(11, u9);
        }
 
        String u10 = entity.getU10();
        if (u10 != null) {
            stmt.bindString(12, u10);
        }
 
        String u11 = entity.getU11();
        if (u11 != null) {
            stmt.bindString(13, u11);
        }
 
        String u12 = entity.getU12();
        if (u12 != null) {
            stmt.bindString(14, u12);
        }
        // Ordinals 14 and 15 go to indexes 15 and 16.
        stmt.bindLong(15, entity.getU13());
        stmt.bindLong(16, entity.getU14());
 
        String u15 = entity.getU15();
        if (u15 != null) {
            stmt.bindString(17, u15);
        }
 
        String u16 = entity.getU16();
        if (u16 != null) {
            stmt.bindString(18, u16);
        }
        stmt.bindLong(19, entity.getU17());
        stmt.bindLong(20, entity.getU18());
 
        String u19 = entity.getU19();
        if (u19 != null) {
            // This is the last field: ordinal 20 goes to index 21, giving one parameter for each
            // of the 21 columns.
            stmt.bindString(21, u19);
        }
    }

    /**
     * Performs the same binding as the DatabaseStatement overload, but for the platform
     * SQLiteStatement; any change must be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, KkStatisticSqlEntity entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getU());
 
        String u0 = entity.getU0();
        if (u0 != null) {
            stmt.bindString(2, u0);
        }
        stmt.bindLong(3, entity.getU1());
        stmt.bindLong(4, entity.getU2());
 
        String u3 = entity.getU3();
        if (u3 != null) {
            stmt.bindString(5, u3);
        }
        stmt.bindLong(6, entity.getU4());
        stmt.bindLong(7, entity.getU5());
        stmt.bindLong(8, entity.getU6());
 
        String u7 = entity.getU7();
        if (u7 != null) {
            stmt.bindString(9, u7);
        }
 
        String u8 = entity.getU8();
        if (u8 != null) {
            stmt.bindString(10, u8);
        }
 
        String u9 = entity.getU9();
        if (u9 != null) {
            stmt.bindString(11, u9);
        }
 
        String u10 = entity.getU10();
        if (u10 != null) {
            stmt.bindString(12, u10);
        }
 
        String u11 = entity.getU11();
        if (u11 != null) {
            stmt.bindString(13, u11);
        }
 
        String u12 = entity.getU12();
        if (u12 != null) {
            stmt.bindString(14, u12);
        }
        stmt.bindLong(15, entity.getU13());
        stmt.bindLong(16, entity.getU14());
 
        String u15 = entity.getU15();
        if (u15 != null) {
            stmt.bindString(17, u15);
        }
 
        String u16 = entity.getU16();
        if (u16 != null) {
            stmt.bindString(18, u16);
        }
        stmt.bindLong(19, entity.getU17());
        stmt.bindLong(20, entity.getU18());
 
        String u19 = entity.getU19();
        if (u19 != null) {
            stmt.bindString(21, u19);
        }
    }

    /**
     * The key type is Void and the table has no key column, so no key is read and this returns
     * null.
     */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    @Override
    public KkStatisticSqlEntity readEntity(Cursor cursor, int offset) {
        // Reads each column at offset plus ordinal; with offset 0, u comes from position 0 and u19
        // from position 20. Nullable TEXT columns are checked with isNull so that a NULL becomes a
        // null String.
        KkStatisticSqlEntity entity = new KkStatisticSqlEntity( //
            cursor.getInt(offset + 0), // u
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // u0
            cursor.getInt(offset + 2), // u1
            cursor.getInt(offset + 3), // u2
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // u3
            cursor.getInt(offset + 5), // u4
            cursor.getInt(offset + 6), // u5
            cursor.getInt(offset + 7), // u6
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // u7
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // u8
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // u9
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // u10
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // u11
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // u12
            cursor.getInt(offset + 14), // u13
            cursor.getInt(offset + 15), // u14
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // u15
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // u16
            cursor.getInt(offset + 18), // u17
            cursor.getInt(offset + 19), // u18
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20) // u19
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, KkStatisticSqlEntity entity, int offset) {
        // Overwrites every field of an existing entity from the same positions the constructor
        // path uses, for callers that reuse an instance.
        entity.setU(cursor.getInt(offset + 0));
        entity.setU0(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setU1(cursor.getInt(offset + 2));
        entity.setU2(cursor.getInt(offset + 3));
        entity.setU3(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setU4(cursor.getInt(offset + 5));
        entity.setU5(cursor.getInt(offset + 6));
        entity.setU6(cursor.getInt(offset + 7));
        entity.setU7(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setU8(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setU9(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setU10(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setU11(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setU12(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setU13(cursor.getInt(offset + 14));
        entity.setU14(cursor.getInt(offset + 15));
        entity.setU15(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setU16(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setU17(cursor.getInt(offset + 18));
        entity.setU18(cursor.getInt(offset + 19));
        entity.setU19(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
     }
    
    /**
     * Returns null and does not store the insert's rowId, because the entity has no key field to
     * hold it.
     */
    @Override
    protected final Void updateKeyAfterInsert(KkStatisticSqlEntity entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /**
     * Returns null, because entities of this table carry no key.
     */
    @Override
    public Void getKey(KkStatisticSqlEntity entity) {
        return null;
    }
    
    /**
     * Reports this entity type to the greenDAO base class as updateable.
     */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Returns false, matching getKey returning null for every entity.
     */
    @Override
    public boolean hasKey(KkStatisticSqlEntity entity) {
        return false;
    }
    
}
