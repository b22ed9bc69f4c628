/*
 * Maps TalkItemBean objects to rows of the TALK_ITEM_BEAN table for greenDAO. Properties lists the
 * fifteen fields in column order, and createTable and dropTable issue the schema SQL that
 * DaoMaster runs when a database is created or upgraded. On writes, bindValues places each field
 * at its 1-based statement parameter; on reads, readKey and readEntity take the same fields back
 * from a cursor at 0-based offsets. That order must agree across Properties, the CREATE TABLE
 * text, both bindValues overloads and both readEntity overloads.
 */
package com.melvilor.tranheadset.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class TalkItemBeanDao extends AbstractDao<TalkItemBean, Long> {

    /**
     * Names the table; createTable and dropTable spell the name out inside their SQL text.
     */
    public static final String TABLENAME = "TALK_ITEM_BEAN";

  
    /**
     * The first argument is the column's position, equal to its cursor offset in readEntity and
     * one less than its bind index in bindValues. The fourth argument marks id as the primary key,
     * mapped to the _id column.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsFrist = new Property(1, boolean.class, "isFrist", false, "IS_FRIST");
        public final static Property Date = new Property(2, Long.class, "date", false, "DATE");
        public final static Property HisData = new Property(3, Long.class, "hisData", false, "HIS_DATA");
        public final static Property IsQues = new Property(4, boolean.class, "isQues", false, "IS_QUES");
        public final static Property MySelf = new Property(5, boolean.class, "mySelf", false, "MY_SELF");
        public final static Property HadPlay = new Property(6, boolean.class, "hadPlay", false, "HAD_PLAY");
        public final static Property Langues = new Property(7, String.class, "langues", false, "LANGUES");
        public final static Property Trans = new Property(8, String.class, "trans", false, "TRANS");
        public final static Property Content = new Property(9, String.class, "content", false, "CONTENT");
        public final static Property Translation = new Property(10, String.class, "translation", false, "TRANSLATION");
        public final static Property Original = new Property(11, byte[].class, "original", false, "ORIGINAL");
        public final static Property TransTime = new Property(12, float.class, "transTime", false, "TRANS_TIME");
        public final static Property RecogTime = new Property(13, float.class, "recogTime", false, "RECOG_TIME");
        public final static Property Index = new Property(14, int.class, "index", false, "INDEX");
    }


    /**
     * Builds a DAO with no session attached; DaoSession uses the two-argument constructor instead.
     */
    public TalkItemBeanDao(DaoConfig config) {
        super(config);
    }
    
    public TalkItemBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, as GreenDaoManager's upgrade path passes, the statement does
        // nothing when the table already exists; with false it fails in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields get NOT NULL columns, with booleans stored as INTEGER 1 or 0 and floats
        // as REAL, while the boxed Long, String and byte[] fields get nullable columns. Every name
        // is quoted, which lets the column be called INDEX, a reserved word in SQL. AUTOINCREMENT
        // on _id keeps SQLite from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"TALK_ITEM_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IS_FRIST\" INTEGER NOT NULL ," + // 1: isFrist
                "\"DATE\" INTEGER," + // 2: date
                "\"HIS_DATA\" INTEGER," + // 3: hisData
                "\"IS_QUES\" INTEGER NOT NULL ," + // 4: isQues
                "\"MY_SELF\" INTEGER NOT NULL ," + // 5: mySelf
                "\"HAD_PLAY\" INTEGER NOT NULL ," + // 6: hadPlay
                "\"LANGUES\" TEXT," + // 7: langues
                "\"TRANS\" TEXT," + // 8: trans
                "\"CONTENT\" TEXT," + // 9: content
                "\"TRANSLATION\" TEXT," + // 10: translation
                "\"ORIGINAL\" BLOB," + // 11: original
                "\"TRANS_TIME\" REAL NOT NULL ," + // 12: transTime
                "\"RECOG_TIME\" REAL NOT NULL ," + // 13: recogTime
                "\"INDEX\" INTEGER NOT NULL );"); // 14: index
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TALK_ITEM_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TalkItemBean entity) {
        // Clearing first means any parameter skipped below for a null field is bound as NULL,
        // rather than keeping a value from an earlier use of the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind index 1 is id; when id is null the parameter stays NULL, and SQLite assigns the
            // next row id on insert.
            stmt.bindLong(1, id);
        }
        // Booleans are written as longs; for example, isFrist true binds 1 at index 2 and false
        // binds 0.
        stmt.bindLong(2, entity.getIsFrist() ? 1L: 0L);
 
        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date);
        }
 
        Long hisData = entity.getHisData();
        if (hisData != null) {
            stmt.bindLong(4, hisData);
        }
        stmt.bindLong(5, entity.getIsQues() ? 1L: 0L);
        stmt.bindLong(6, entity.getMySelf() ? 1L: 0L);
        stmt.bindLong(7, entity.getHadPlay() ? 1L: 0L);
 
        String langues = entity.getLangues();
        if (langues != null) {
            stmt.bindString(8, langues);
        }
 
        String trans = entity.getTrans();
        if (trans != null) {
            stmt.bindString(9, trans);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(10, content);
        }
 
        String translation = entity.getTranslation();
        if (translation != null) {
            stmt.bindString(11, translation);
        }
 
        byte[] original = entity.getOriginal();
        if (original != null) {
            stmt.bindBlob(12, original);
        }
        // Floats widen to double for the REAL columns, and index 15, the last parameter, carries
        // the int index.
        stmt.bindDouble(13, entity.getTransTime());
        stmt.bindDouble(14, entity.getRecogTime());
        stmt.bindLong(15, entity.getIndex());
    }

    /**
     * Makes the same bindings as the DatabaseStatement overload, but for a raw Android
     * SQLiteStatement, so a column change must be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TalkItemBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getIsFrist() ? 1L: 0L);
 
        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date);
        }
 
        Long hisData = entity.getHisData();
        if (hisData != null) {
            stmt.bindLong(4, hisData);
        }
        stmt.bindLong(5, entity.getIsQues() ? 1L: 0L);
        stmt.bindLong(6, entity.getMySelf() ? 1L: 0L);
        stmt.bindLong(7, entity.getHadPlay() ? 1L: 0L);
 
        String langues = entity.getLangues();
        if (langues != null) {
            stmt.bindString(8, langues);
        }
 
        String trans = entity.getTrans();
        if (trans != null) {
            stmt.bindString(9, trans);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(10, content);
        }
 
        String translation = entity.getTranslation();
        if (translation != null) {
            stmt.bindString(11, translation);
        }
 
        byte[] original = entity.getOriginal();
        if (original != null) {
            stmt.bindBlob(12, original);
        }
        stmt.bindDouble(13, entity.getTransTime());
        stmt.bindDouble(14, entity.getRecogTime());
        stmt.bindLong(15, entity.getIndex());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset 0 within the entity's columns is _id; isNull is checked first so that a NULL key
        // comes back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TalkItemBean readEntity(Cursor cursor, int offset) {
        // offset marks where this entity's columns start in the row; with offset 0, column 11 is
        // original. Nullable columns are checked with isNull, so boxed and reference fields get
        // null, while primitive columns are read directly. A boolean is true for any nonzero
        // stored value, so 1 gives true and 0 gives false.
        TalkItemBean entity = new TalkItemBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // isFrist
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // hisData
            cursor.getShort(offset + 4) != 0, // isQues
            cursor.getShort(offset + 5) != 0, // mySelf
            cursor.getShort(offset + 6) != 0, // hadPlay
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // langues
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // trans
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // content
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // translation
            cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11), // original
            cursor.getFloat(offset + 12), // transTime
            cursor.getFloat(offset + 13), // recogTime
            cursor.getInt(offset + 14) // index
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TalkItemBean entity, int offset) {
        // Refills an existing instance in place, using the same offsets and null handling as the
        // overload that builds a new entity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsFrist(cursor.getShort(offset + 1) != 0);
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setHisData(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setIsQues(cursor.getShort(offset + 4) != 0);
        entity.setMySelf(cursor.getShort(offset + 5) != 0);
        entity.setHadPlay(cursor.getShort(offset + 6) != 0);
        entity.setLangues(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTrans(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setContent(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTranslation(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setOriginal(cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11));
        entity.setTransTime(cursor.getFloat(offset + 12));
        entity.setRecogTime(cursor.getFloat(offset + 13));
        entity.setIndex(cursor.getInt(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(TalkItemBean entity, long rowId) {
        // Copies the SQLite row id into the entity, so after an insert its id is set and hasKey
        // returns true.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TalkItemBean entity) {
        // Unlike hasKey, this accepts a null entity and returns null for it.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(TalkItemBean entity) {
        // An entity counts as keyed only when its id is non-null; an entity from the no-argument
        // constructor has none.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
