/*
 * Stores ECG report records in the SQLite table RequestAttributes through Room and reads them back
 * as EcgReport objects. The constructor builds one insertion adapter and four reusable update or
 * delete statements, all tied to the shared database. Each write method takes its statement, binds
 * the arguments, runs it inside a transaction and hands the statement back. The three readers bind
 * a query, walk a cursor and rebuild each report column by column: DoubleListConverter turns
 * stored strings back into lists, and integer columns become booleans again. The column names and
 * bind positions used by the insert and by all three readers must stay in step with each other and
 * with the table.
 */
package com.ixviza.sanketlife.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.ixviza.sanketlife.development.EcgReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public method runs synchronously on the caller's thread and blocks until the database call
 * finishes. No result is cached, so each read reflects the table as it is at that moment.
 */
public class RequestAttributesDaoImpl implements RequestAttributesDao {
    /**
     * The one database shared by all statements below. Its beginTransaction and endTransaction
     * calls bracket every write, and its query method runs every read.
     */
    private final RoomDatabase __db;
    /**
     * Builds and runs the 37-column insert used by insert(). The insertion adapter manages its own
     * prepared statement, so insert() never acquires or releases it.
     */
    private final EntityInsertionAdapter __insertionAdapterOfEcgReport;
    /**
     * Despite its name, this statement rewrites only the fileUrl column of one row, matched by id.
     */
    private final SharedSQLiteStatement __updateAdapterOfEcgReport;
    /**
     * Deletes a single row by id. It is used only by deleteById.
     */
    private final SharedSQLiteStatement __deletionAdapterOfEcgReport;
    /**
     * Sets isConverted for one row. The flag may be bound as NULL when the caller passes a null
     * Boolean.
     */
    private final SharedSQLiteStatement __updateIsConvertedOfEcgReport;
    /**
     * Sets isSynced for one row. It backs both updateSyncStatus and markUploaded.
     */
    private final SharedSQLiteStatement __updateSyncStatusOfEcgReport;

    /**
     * Only the SQL text and the bind logic are fixed here. Each SharedSQLiteStatement compiles its
     * query the first time it is acquired and reuses it afterwards, so building this object does
     * no database work.
     */
    public RequestAttributesDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // The bind method below fills the placeholders by position, so its index N must match the
        // Nth column in the column list. Adding or reordering a column means changing both the
        // list and every index that follows it.
        this.__insertionAdapterOfEcgReport = new EntityInsertionAdapter<EcgReport>(__db) {
            public String createQuery() {
                // nullif(?, 0) turns a recordId of 0 into NULL, so a report that was never saved
                // lets the database choose its id. Any other recordId is inserted as given. OR
                // ABORT makes a conflicting row throw instead of replacing the existing row.
                return "INSERT OR ABORT INTO `RequestAttributes`(`id`,`type`,`username`,`deviceId`,`hr`,`pr`,`qt`,`qtc`,`qrs`,`lead1`,`lead2`,`lead3`,`v1`,`v2`,`v3`,`v4`,`v5`,`v6`,`avL`,`avF`,`avR`,`longLead`,`createdTs`,`batteryLevel`,`created-ts`,`blocked`,`active`,`active-ts`,`sdnn`,`rmssd`,`pnn50`,`mrr`,`value`,`findings`,`fileUrl`,`isConverted`,`isSynced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Called by the adapter once per inserted report. Reference fields that are null are
            // bound as SQL NULL. Primitive fields are always bound, so a report left at its
            // defaults stores 0 or 0.0 in those columns, not NULL.
            public void bind(SupportSQLiteStatement stmt, EcgReport value) {
                // Position 1 feeds nullif in the SQL above. Example: recordId 0 binds 0, nullif
                // gives NULL, and the database assigns the next id.
                stmt.bindLong(1, (long) value.recordId);
                // Each nullable string follows the same pattern: bindString is never called with
                // null, and NULL is bound explicitly instead.
                if (value.type == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.type);
                }
                if (value.username == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.username);
                }
                if (value.deviceId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.deviceId);
                }
                // Positions 5 to 9 take the int measurements, widened to long because SQLite binds
                // all integers that way.
                stmt.bindLong(5, (long) value.heartRate);
                stmt.bindLong(6, (long) value.pulseRate);
                stmt.bindLong(7, (long) value.qtInterval);
                stmt.bindLong(8, (long) value.qtcInterval);
                stmt.bindLong(9, (long) value.qrsDuration);
                // The waveform lists in positions 10 to 22 are each stored as the String that
                // DoubleListConverter.toJson2 returns. When that call yields null, the column gets
                // NULL. The readers reverse this with fromJson2.
                String _tmp = DoubleListConverter.toJson2(value.lead1);
                if (_tmp == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.lead2);
                if (_tmp == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.lead3);
                if (_tmp == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.v1);
                if (_tmp == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.v2);
                if (_tmp == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.v3);
                if (_tmp == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.v4);
                if (_tmp == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.v5);
                if (_tmp == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.v6);
                if (_tmp == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.avL);
                if (_tmp == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.avF);
                if (_tmp == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, _tmp);
                }
                _tmp = DoubleListConverter.toJson2(value.avR);
                if (_tmp == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, _tmp);
                }
                // longLead goes to position 22, the last of the list columns. The next position,
                // 23, switches back to plain strings.
                _tmp = DoubleListConverter.toJson2(value.longLead);
                if (_tmp == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, _tmp);
                }
                // Position 23 is the column createdTs, taken from the field createdTs. It is a
                // separate column from created-ts at position 25, which is filled through
                // getCreatedTimestamp, so the two are never confused on write.
                if (value.createdTs == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.createdTs);
                }
                // batteryLevel is a primitive, so it always binds a number, even 0.
                stmt.bindLong(24, (long) value.batteryLevel);
                // The getter is called twice, once for the null test and once for the bind. It
                // must return the same value on both calls for the NULL check to hold.
                if (value.getCreatedTimestamp() == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.getCreatedTimestamp());
                }
                // blocked is a nullable Boolean, so it has three possible states: null binds NULL,
                // true binds 1 and false binds 0. The readers restore the same three states by
                // checking isNull before reading.
                Integer _tmp_1 = value.getBlocked() == null ? null: (value.getBlocked() ? 1 : 0);
                if (_tmp_1 == null) {
                    stmt.bindNull(26);
                } else {
                    stmt.bindLong(26, (long) _tmp_1.intValue());
                }
                // active uses the same three-state mapping. The reused _tmp_1 is reassigned before
                // it is tested, so the value from blocked cannot leak into this column.
                _tmp_1 = value.active == null ? null: (value.active ? 1 : 0);
                if (_tmp_1 == null) {
                    stmt.bindNull(27);
                } else {
                    stmt.bindLong(27, (long) _tmp_1.intValue());
                }
                if (value.activeTs == null) {
                    stmt.bindNull(28);
                } else {
                    stmt.bindString(28, value.activeTs);
                }
                // The four statistics in positions 29 to 32 are primitive doubles and are always
                // bound; a report that never set them stores 0.0.
                stmt.bindDouble(29, value.sdnn);
                stmt.bindDouble(30, value.rmssd);
                stmt.bindDouble(31, value.pnn50);
                stmt.bindDouble(32, value.mrr);
                // Position 33 is the column value, filled from the list field values through the
                // same string conversion as the leads.
                _tmp = DoubleListConverter.toJson2(value.values);
                if (_tmp == null) {
                    stmt.bindNull(33);
                } else {
                    stmt.bindString(33, _tmp);
                }
                if (value.findings == null) {
                    stmt.bindNull(34);
                } else {
                    stmt.bindString(34, value.findings);
                }
                if (value.fileUrl == null) {
                    stmt.bindNull(35);
                } else {
                    stmt.bindString(35, value.fileUrl);
                }
                // converted and synced are primitive booleans, so they are always stored as 0 or
                // 1, never NULL. Example: synced false binds 0, which the readers turn back into
                // false.
                stmt.bindLong(36, (long) (value.converted ? 1: 0));
                stmt.bindLong(37, (long) (value.synced ? 1: 0));
            }
        };
        // This statement has two placeholders, the new URL at 1 and the row id at 2, bound in that
        // order by updateFileUrl.
        this.__updateAdapterOfEcgReport = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "UPDATE RequestAttributes SET fileUrl=? WHERE id=?";
            }
        };
        // This statement has a single placeholder for the id. Because the WHERE clause uses
        // equality on id, an id not in the table deletes nothing.
        this.__deletionAdapterOfEcgReport = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "DELETE from RequestAttributes WHERE id=?";
            }
        };
        // This statement takes the flag at position 1 and the id at position 2. Binding NULL at 1
        // stores NULL, not false.
        this.__updateIsConvertedOfEcgReport = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "UPDATE RequestAttributes SET isConverted=? WHERE id=?";
            }
        };
        // This statement takes the flag at position 1 and the id at position 2. It is shared by
        // updateSyncStatus and markUploaded.
        this.__updateSyncStatusOfEcgReport = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "UPDATE RequestAttributes SET isSynced=? WHERE id=?";
            }
        };
    }

    /**
     * Returns how many rows the delete removed. For example, an id that is not present returns 0
     * and leaves the table unchanged.
     */
    @Override
    public int deleteById(long id) {
        // The shared statement is acquired before the transaction begins. It is released in
        // finally, so it goes back to the pool even when the delete throws.
        SupportSQLiteStatement _stmt = this.__deletionAdapterOfEcgReport.acquire();
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the change back.
        this.__db.beginTransaction();
        try {
            _stmt.bindLong(1, id);
            // executeUpdateDelete returns the number of rows that matched the WHERE clause, and
            // that count is passed straight to the caller.
            int _result = _stmt.executeUpdateDelete();
            // Marks the transaction for commit. This must come after the statement runs, otherwise
            // a failed delete could be committed.
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            // endTransaction commits or rolls back. It runs before release, so the statement is
            // handed back only once the transaction is finished.
            this.__db.endTransaction();
            this.__deletionAdapterOfEcgReport.release(_stmt);
        }
    }

    /**
     * Writes one report and returns the id of the new row. A conflict under OR ABORT throws, and
     * the transaction is then rolled back without setTransactionSuccessful being reached.
     */
    @Override
    public long insert(EcgReport user) {
        this.__db.beginTransaction();
        try {
            // insertAndReturnId binds the report through the bind method above and returns the new
            // row id. Example: with recordId 0, nullif sends NULL, and the id the database picked
            // is returned.
            long _result = this.__insertionAdapterOfEcgReport.insertAndReturnId(user);
            // Commit is requested only after the insert has returned an id.
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns the number of rows updated, widened to long. The Boolean may be null, in which case
     * the column is set to NULL.
     */
    @Override
    public long updateIsConverted(Boolean isConverted, long id) {
        SupportSQLiteStatement _stmt = this.__updateIsConvertedOfEcgReport.acquire();
        this.__db.beginTransaction();
        try {
            // This maps null, true and false to null, 1 and 0. Example: false becomes 0 and is
            // bound as a long at position 1.
            Integer _tmp = isConverted == null? null: (isConverted ? 1 : 0);
            if (_tmp == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindLong(1, (long) _tmp.intValue());
            }
            _stmt.bindLong(2, id);
            // The int row count from executeUpdateDelete is widened to long to match the
            // interface's return type.
            long _result = (long) _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__updateIsConvertedOfEcgReport.release(_stmt);
        }
    }

    /**
     * Replaces fileUrl for one row and returns the number of rows changed. A null resUrl clears
     * the column to NULL.
     */
    @Override
    public long updateFileUrl(String resUrl, long id) {
        SupportSQLiteStatement _stmt = this.__updateAdapterOfEcgReport.acquire();
        this.__db.beginTransaction();
        try {
            // bindString is never given null; a null URL goes through bindNull instead.
            if (resUrl == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, resUrl);
            }
            _stmt.bindLong(2, id);
            long _result = (long) _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__updateAdapterOfEcgReport.release(_stmt);
        }
    }

    /**
     * Takes a primitive flag, so isSynced is always written as 0 or 1. The method returns the
     * number of rows matched.
     */
    @Override
    public long updateSyncStatus(boolean isSynced, long id) {
        SupportSQLiteStatement _stmt = this.__updateSyncStatusOfEcgReport.acquire();
        this.__db.beginTransaction();
        try {
            // true is stored as 1 and false as 0, matching what the insert writes for synced.
            _stmt.bindLong(1, isSynced ? 1 : 0);
            _stmt.bindLong(2, id);
            long _result = (long) _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__updateSyncStatusOfEcgReport.release(_stmt);
        }
    }

    /**
     * Sets isSynced to 1 for the given id through updateSyncStatus, so it shares that method's
     * transaction and return count.
     */
    @Override
    public long markUploaded(long id) {
        return updateSyncStatus(true, id);
    }

    /**
     * Returns every report of the given type, highest id first, or an empty list if none match. A
     * null type binds NULL, and because type=NULL is never true in SQL, that case also returns an
     * empty list.
     */
    @Override
    public List<EcgReport> getByType(String type) {
        // Ordering by id DESC puts the most recently inserted rows first, as long as ids only
        // grow.
        String _sql = "Select * FROM RequestAttributes WHERE type=? order by id DESC";
        // The second argument is the placeholder count. The pooled query must be released in
        // finally once the cursor is closed.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // NULL is bound explicitly here because bindString does not accept null.
        if (type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        // The query runs without a transaction. The cursor is closed in finally even if mapping a
        // row throws.
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are looked up once, before the loop. getColumnIndexOrThrow throws
            // if a column is missing, so a table without any of these 37 columns fails on the
            // first call.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
            int _cursorIndexOfHr = _cursor.getColumnIndexOrThrow("hr");
            int _cursorIndexOfPr = _cursor.getColumnIndexOrThrow("pr");
            int _cursorIndexOfQt = _cursor.getColumnIndexOrThrow("qt");
            int _cursorIndexOfQtc = _cursor.getColumnIndexOrThrow("qtc");
            int _cursorIndexOfQrs = _cursor.getColumnIndexOrThrow("qrs");
            int _cursorIndexOfLead1 = _cursor.getColumnIndexOrThrow("lead1");
            int _cursorIndexOfLead2 = _cursor.getColumnIndexOrThrow("lead2");
            int _cursorIndexOfLead3 = _cursor.getColumnIndexOrThrow("lead3");
            int _cursorIndexOfV1 = _cursor.getColumnIndexOrThrow("v1");
            int _cursorIndexOfV2 = _cursor.getColumnIndexOrThrow("v2");
            int _cursorIndexOfV3 = _cursor.getColumnIndexOrThrow("v3");
            int _cursorIndexOfV4 = _cursor.getColumnIndexOrThrow("v4");
            int _cursorIndexOfV5 = _cursor.getColumnIndexOrThrow("v5");
            int _cursorIndexOfV6 = _cursor.getColumnIndexOrThrow("v6");
            int _cursorIndexOfAvL = _cursor.getColumnIndexOrThrow("avL");
            int _cursorIndexOfAvF = _cursor.getColumnIndexOrThrow("avF");
            int _cursorIndexOfAvR = _cursor.getColumnIndexOrThrow("avR");
            int _cursorIndexOfLongLead = _cursor.getColumnIndexOrThrow("longLead");
            int _cursorIndexOfCreatedTs = _cursor.getColumnIndexOrThrow("createdTs");
            int _cursorIndexOfBatteryLevel = _cursor.getColumnIndexOrThrow("batteryLevel");
            int _cursorIndexOfCreatedTimestamp = _cursor.getColumnIndexOrThrow("created-ts");
            int _cursorIndexOfBlocked = _cursor.getColumnIndexOrThrow("blocked");
            int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
            int _cursorIndexOfActiveTimestamp = _cursor.getColumnIndexOrThrow("active-ts");
            int _cursorIndexOfSdnn = _cursor.getColumnIndexOrThrow("sdnn");
            int _cursorIndexOfRmssd = _cursor.getColumnIndexOrThrow("rmssd");
            int _cursorIndexOfPnn50 = _cursor.getColumnIndexOrThrow("pnn50");
            int _cursorIndexOfMrr = _cursor.getColumnIndexOrThrow("mrr");
            int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
            int _cursorIndexOfFindings = _cursor.getColumnIndexOrThrow("findings");
            int _cursorIndexOfFileUrl = _cursor.getColumnIndexOrThrow("fileUrl");
            int _cursorIndexOfIsConverted = _cursor.getColumnIndexOrThrow("isConverted");
            int _cursorIndexOfIsSynced = _cursor.getColumnIndexOrThrow("isSynced");
            // The list is presized to the row count, so the loop adds without resizing.
            List<EcgReport> _result = new ArrayList<>(_cursor.getCount());
            // Each row becomes a new EcgReport. Fields the cursor holds as NULL become null for
            // strings and lists, while getInt and getDouble fill the primitive fields.
            while(_cursor.moveToNext()) {
                EcgReport _item = new EcgReport();
                // recordId is read back as the row id, so a report passed to update methods can
                // use it directly.
                _item.recordId = _cursor.getLong(_cursorIndexOfId);
                _item.type = _cursor.getString(_cursorIndexOfType);
                _item.username = _cursor.getString(_cursorIndexOfUsername);
                _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
                _item.heartRate = _cursor.getInt(_cursorIndexOfHr);
                _item.pulseRate = _cursor.getInt(_cursorIndexOfPr);
                _item.qtInterval = _cursor.getInt(_cursorIndexOfQt);
                _item.qtcInterval = _cursor.getInt(_cursorIndexOfQtc);
                _item.qrsDuration = _cursor.getInt(_cursorIndexOfQrs);
                // fromJson2 reverses the toJson2 step of the insert for each waveform column.
                _item.lead1 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLead1));
                _item.lead2 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLead2));
                _item.lead3 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLead3));
                _item.v1 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV1));
                _item.v2 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV2));
                _item.v3 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV3));
                _item.v4 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV4));
                _item.v5 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV5));
                _item.v6 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV6));
                _item.avL = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfAvL));
                _item.avF = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfAvF));
                _item.avR = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfAvR));
                _item.longLead = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLongLead));
                _item.createdTs = _cursor.getString(_cursorIndexOfCreatedTs);
                _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                // created-ts goes through setCreatedTimestamp, matching the getter used when
                // writing position 25.
                String _tmp_1 = _cursor.getString(_cursorIndexOfCreatedTimestamp);
                _item.setCreatedTimestamp(_tmp_1);
                // isNull is checked first so that a stored NULL stays null instead of becoming
                // false. Example: NULL gives null, 1 gives true, 0 gives false.
                Integer _tmp_4 = _cursor.isNull(_cursorIndexOfBlocked)? null: _cursor.getInt(_cursorIndexOfBlocked);
                Boolean _tmp_5;
                _tmp_5 = _tmp_4 == null? null: _tmp_4 != 0;
                _item.setBlocked(_tmp_5);
                Integer _tmp_6 = _cursor.isNull(_cursorIndexOfActive)? null: _cursor.getInt(_cursorIndexOfActive);
                Boolean _tmp_7 = _tmp_6 == null? null: _tmp_6 != 0;
                _item.active = _tmp_7;
                _item.activeTs = _cursor.getString(_cursorIndexOfActiveTimestamp);
                _item.sdnn = _cursor.getDouble(_cursorIndexOfSdnn);
                _item.rmssd = _cursor.getDouble(_cursorIndexOfRmssd);
                _item.pnn50 = _cursor.getDouble(_cursorIndexOfPnn50);
                _item.mrr = _cursor.getDouble(_cursorIndexOfMrr);
                _item.values = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfValue));
                _item.findings = _cursor.getString(_cursorIndexOfFindings);
                _item.fileUrl = _cursor.getString(_cursorIndexOfFileUrl);
                // isConverted and isSynced have no isNull check. Any nonzero integer reads as
                // true, and the entity only ever receives true or false.
                int _tmp_8 = _cursor.getInt(_cursorIndexOfIsConverted);
                boolean _tmp_2;
                _tmp_2 = _tmp_8 != 0;
                _item.converted = _tmp_2;
                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSynced);
                boolean _tmp_3;
                _tmp_3 = _tmp_8 != 0;
                _item.synced = _tmp_3;
                _result.add(_item);
            }
            // The list may be empty but is never null.
            return _result;
        } finally {
            // The cursor is closed before the pooled query is released.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same mapping as getByType, narrowed to one user. Both arguments must match; a null for
     * either binds NULL, and that comparison matches no row.
     */
    @Override
    public List<EcgReport> getByTypeAndUsername(String type,String username) {
        // This query has two placeholders, type at position 1 and username at position 2. Ordering
        // by id DESC again puts the newest rows first.
        String _sql = "Select * FROM RequestAttributes WHERE type=? AND username=? order by id DESC";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        // The username is bound after the type so that position 2 lines up with username=? in the
        // SQL.
        if (username == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, username);
        }
        // The query runs without a transaction. The cursor is closed in finally.
        Cursor _cursor = this.__db.query(_statement);
        try {
            // The index lookups and the row mapping below must stay identical to getByType. A
            // column added to one reader but not the others will be silently left at its default
            // there.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
            int _cursorIndexOfHr = _cursor.getColumnIndexOrThrow("hr");
            int _cursorIndexOfPr = _cursor.getColumnIndexOrThrow("pr");
            int _cursorIndexOfQt = _cursor.getColumnIndexOrThrow("qt");
            int _cursorIndexOfQtc = _cursor.getColumnIndexOrThrow("qtc");
            int _cursorIndexOfQrs = _cursor.getColumnIndexOrThrow("qrs");
            int _cursorIndexOfLead1 = _cursor.getColumnIndexOrThrow("lead1");
            int _cursorIndexOfLead2 = _cursor.getColumnIndexOrThrow("lead2");
            int _cursorIndexOfLead3 = _cursor.getColumnIndexOrThrow("lead3");
            int _cursorIndexOfV1 = _cursor.getColumnIndexOrThrow("v1");
            int _cursorIndexOfV2 = _cursor.getColumnIndexOrThrow("v2");
            int _cursorIndexOfV3 = _cursor.getColumnIndexOrThrow("v3");
            int _cursorIndexOfV4 = _cursor.getColumnIndexOrThrow("v4");
            int _cursorIndexOfV5 = _cursor.getColumnIndexOrThrow("v5");
            int _cursorIndexOfV6 = _cursor.getColumnIndexOrThrow("v6");
            int _cursorIndexOfAvL = _cursor.getColumnIndexOrThrow("avL");
            int _cursorIndexOfAvF = _cursor.getColumnIndexOrThrow("avF");
            int _cursorIndexOfAvR = _cursor.getColumnIndexOrThrow("avR");
            int _cursorIndexOfLongLead = _cursor.getColumnIndexOrThrow("longLead");
            int _cursorIndexOfCreatedTs = _cursor.getColumnIndexOrThrow("createdTs");
            int _cursorIndexOfBatteryLevel = _cursor.getColumnIndexOrThrow("batteryLevel");
            int _cursorIndexOfCreatedTimestamp = _cursor.getColumnIndexOrThrow("created-ts");
            int _cursorIndexOfBlocked = _cursor.getColumnIndexOrThrow("blocked");
            int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
            int _cursorIndexOfActiveTimestamp = _cursor.getColumnIndexOrThrow("active-ts");
            int _cursorIndexOfSdnn = _cursor.getColumnIndexOrThrow("sdnn");
            int _cursorIndexOfRmssd = _cursor.getColumnIndexOrThrow("rmssd");
            int _cursorIndexOfPnn50 = _cursor.getColumnIndexOrThrow("pnn50");
            int _cursorIndexOfMrr = _cursor.getColumnIndexOrThrow("mrr");
            int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
            int _cursorIndexOfFindings = _cursor.getColumnIndexOrThrow("findings");
            int _cursorIndexOfFileUrl = _cursor.getColumnIndexOrThrow("fileUrl");
            int _cursorIndexOfIsConverted = _cursor.getColumnIndexOrThrow("isConverted");
            int _cursorIndexOfIsSynced = _cursor.getColumnIndexOrThrow("isSynced");
            // The list is presized to the row count; when nothing matches, an empty list is
            // returned.
            List<EcgReport> _result = new ArrayList<>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                EcgReport _item = new EcgReport();
                _item.recordId = _cursor.getLong(_cursorIndexOfId);
                _item.type = _cursor.getString(_cursorIndexOfType);
                _item.username = _cursor.getString(_cursorIndexOfUsername);
                _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
                _item.heartRate = _cursor.getInt(_cursorIndexOfHr);
                _item.pulseRate = _cursor.getInt(_cursorIndexOfPr);
                _item.qtInterval = _cursor.getInt(_cursorIndexOfQt);
                _item.qtcInterval = _cursor.getInt(_cursorIndexOfQtc);
                _item.qrsDuration = _cursor.getInt(_cursorIndexOfQrs);
                _item.lead1 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLead1));
                _item.lead2 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLead2));
                _item.lead3 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLead3));
                _item.v1 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV1));
                _item.v2 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV2));
                _item.v3 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV3));
                _item.v4 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV4));
                _item.v5 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV5));
                _item.v6 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV6));
                _item.avL = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfAvL));
                _item.avF = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfAvF));
                _item.avR = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfAvR));
                _item.longLead = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLongLead));
                _item.createdTs = _cursor.getString(_cursorIndexOfCreatedTs);
                _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                String _tmp_1 = _cursor.getString(_cursorIndexOfCreatedTimestamp);
                _item.setCreatedTimestamp(_tmp_1);
                // blocked and active keep their three states here just as in getByType, NULL
                // included.
                Integer _tmp_4 = _cursor.isNull(_cursorIndexOfBlocked)? null: _cursor.getInt(_cursorIndexOfBlocked);
                Boolean _tmp_5;
                _tmp_5 = _tmp_4 == null? null: _tmp_4 != 0;
                _item.setBlocked(_tmp_5);
                Integer _tmp_6 = _cursor.isNull(_cursorIndexOfActive)? null: _cursor.getInt(_cursorIndexOfActive);
                Boolean _tmp_7 = _tmp_6 == null? null: _tmp_6 != 0;
                _item.active = _tmp_7;
                _item.activeTs = _cursor.getString(_cursorIndexOfActiveTimestamp);
                _item.sdnn = _cursor.getDouble(_cursorIndexOfSdnn);
                _item.rmssd = _cursor.getDouble(_cursorIndexOfRmssd);
                _item.pnn50 = _cursor.getDouble(_cursorIndexOfPnn50);
                _item.mrr = _cursor.getDouble(_cursorIndexOfMrr);
                _item.values = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfValue));
                _item.findings = _cursor.getString(_cursorIndexOfFindings);
                _item.fileUrl = _cursor.getString(_cursorIndexOfFileUrl);
                // Any nonzero value becomes true for converted and synced.
                int _tmp_8 = _cursor.getInt(_cursorIndexOfIsConverted);
                boolean _tmp_2;
                _tmp_2 = _tmp_8 != 0;
                _item.converted = _tmp_2;
                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSynced);
                boolean _tmp_3;
                _tmp_3 = _tmp_8 != 0;
                _item.synced = _tmp_3;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the report whose id equals userId, or null when no row matches. The parameter name
     * aside, the match is against the report's row id.
     */
    @Override
    public EcgReport getById(long userId) {
        // This query has no ORDER BY, so if several rows ever shared an id, which one is returned
        // would depend on the database.
        String _sql = "SELECT * FROM RequestAttributes WHERE id=?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // The id is a primitive long, so there is no null branch.
        _statement.bindLong(1, userId);
        Cursor _cursor = this.__db.query(_statement);
        try {
            // All columns are resolved even when the cursor turns out to be empty. A missing
            // column therefore throws before the null result can be returned.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
            int _cursorIndexOfHr = _cursor.getColumnIndexOrThrow("hr");
            int _cursorIndexOfPr = _cursor.getColumnIndexOrThrow("pr");
            int _cursorIndexOfQt = _cursor.getColumnIndexOrThrow("qt");
            int _cursorIndexOfQtc = _cursor.getColumnIndexOrThrow("qtc");
            int _cursorIndexOfQrs = _cursor.getColumnIndexOrThrow("qrs");
            int _cursorIndexOfLead1 = _cursor.getColumnIndexOrThrow("lead1");
            int _cursorIndexOfLead2 = _cursor.getColumnIndexOrThrow("lead2");
            int _cursorIndexOfLead3 = _cursor.getColumnIndexOrThrow("lead3");
            int _cursorIndexOfV1 = _cursor.getColumnIndexOrThrow("v1");
            int _cursorIndexOfV2 = _cursor.getColumnIndexOrThrow("v2");
            int _cursorIndexOfV3 = _cursor.getColumnIndexOrThrow("v3");
            int _cursorIndexOfV4 = _cursor.getColumnIndexOrThrow("v4");
            int _cursorIndexOfV5 = _cursor.getColumnIndexOrThrow("v5");
            int _cursorIndexOfV6 = _cursor.getColumnIndexOrThrow("v6");
            int _cursorIndexOfAvL = _cursor.getColumnIndexOrThrow("avL");
            int _cursorIndexOfAvF = _cursor.getColumnIndexOrThrow("avF");
            int _cursorIndexOfAvR = _cursor.getColumnIndexOrThrow("avR");
            int _cursorIndexOfLongLead = _cursor.getColumnIndexOrThrow("longLead");
            int _cursorIndexOfCreatedTs = _cursor.getColumnIndexOrThrow("createdTs");
            int _cursorIndexOfBatteryLevel = _cursor.getColumnIndexOrThrow("batteryLevel");
            int _cursorIndexOfCreatedTimestamp = _cursor.getColumnIndexOrThrow("created-ts");
            int _cursorIndexOfBlocked = _cursor.getColumnIndexOrThrow("blocked");
            int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
            int _cursorIndexOfActiveTimestamp = _cursor.getColumnIndexOrThrow("active-ts");
            int _cursorIndexOfSdnn = _cursor.getColumnIndexOrThrow("sdnn");
            int _cursorIndexOfRmssd = _cursor.getColumnIndexOrThrow("rmssd");
            int _cursorIndexOfPnn50 = _cursor.getColumnIndexOrThrow("pnn50");
            int _cursorIndexOfMrr = _cursor.getColumnIndexOrThrow("mrr");
            int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
            int _cursorIndexOfFindings = _cursor.getColumnIndexOrThrow("findings");
            int _cursorIndexOfFileUrl = _cursor.getColumnIndexOrThrow("fileUrl");
            int _cursorIndexOfIsConverted = _cursor.getColumnIndexOrThrow("isConverted");
            int _cursorIndexOfIsSynced = _cursor.getColumnIndexOrThrow("isSynced");
            EcgReport _result;
            // moveToFirst is false for an empty result, which leads to the null return. Only the
            // first row is mapped.
            if(_cursor.moveToFirst()) {
                _result = new EcgReport();
                _result.recordId = _cursor.getLong(_cursorIndexOfId);
                _result.type = _cursor.getString(_cursorIndexOfType);
                _result.username = _cursor.getString(_cursorIndexOfUsername);
                _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
                _result.heartRate = _cursor.getInt(_cursorIndexOfHr);
                _result.pulseRate = _cursor.getInt(_cursorIndexOfPr);
                _result.qtInterval = _cursor.getInt(_cursorIndexOfQt);
                _result.qtcInterval = _cursor.getInt(_cursorIndexOfQtc);
                _result.qrsDuration = _cursor.getInt(_cursorIndexOfQrs);
                _result.lead1 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLead1));
                _result.lead2 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLead2));
                _result.lead3 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLead3));
                _result.v1 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV1));
                _result.v2 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV2));
                _result.v3 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV3));
                _result.v4 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV4));
                _result.v5 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV5));
                _result.v6 = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfV6));
                _result.avL = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfAvL));
                _result.avF = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfAvF));
                _result.avR = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfAvR));
                _result.longLead = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfLongLead));
                _result.createdTs = _cursor.getString(_cursorIndexOfCreatedTs);
                _result.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
                String _tmp = _cursor.getString(_cursorIndexOfCreatedTimestamp);
                _result.setCreatedTimestamp(_tmp);
                // blocked keeps its NULL state here. _tmp_1 is then reused for active with the
                // same null-aware mapping.
                Integer _tmp_1 = _cursor.isNull(_cursorIndexOfBlocked)? null: _cursor.getInt(_cursorIndexOfBlocked);
                Boolean _tmp_2;
                _tmp_2 = _tmp_1 == null? null: _tmp_1 != 0;
                _result.setBlocked(_tmp_2);
                int _tmp_3;
                _tmp_1 = _cursor.isNull(_cursorIndexOfActive)? null: _cursor.getInt(_cursorIndexOfActive);
                Boolean _tmp_4 = _tmp_1 == null? null: _tmp_1 != 0;
                _result.active = _tmp_4;
                _result.activeTs = _cursor.getString(_cursorIndexOfActiveTimestamp);
                _result.sdnn = _cursor.getDouble(_cursorIndexOfSdnn);
                _result.rmssd = _cursor.getDouble(_cursorIndexOfRmssd);
                _result.pnn50 = _cursor.getDouble(_cursorIndexOfPnn50);
                _result.mrr = _cursor.getDouble(_cursorIndexOfMrr);
                _result.values = DoubleListConverter.fromJson2(_cursor.getString(_cursorIndexOfValue));
                _result.findings = _cursor.getString(_cursorIndexOfFindings);
                _result.fileUrl = _cursor.getString(_cursorIndexOfFileUrl);
                // isConverted and isSynced are read without a null check, so both come back as
                // plain true or false.
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsConverted);
                boolean _tmp_5;
                _tmp_5 = _tmp_3 != 0;
                _result.converted = _tmp_5;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsSynced);
                _result.synced = _tmp_3 != 0;
            } else {
                // Callers must handle null for an id that is absent or has been deleted.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the query released whether a report was found or not.
            _cursor.close();
            _statement.release();
        }
    }
}
