/*
 * Gives SDKDatabase its working schema and DAO wiring for Room. createOpenHelper builds the open
 * callback that creates the RequestAttributes table on a new file, checks the stored identity hash
 * on every open, and, after a migration, compares the real table against the expected columns.
 * onOpen then sets up the invalidation tracker, which watches only RequestAttributes.
 * clearAllTables empties that table and compacts the file. The DAO is created lazily, once per
 * database instance.
 */
package com.ixviza.sanketlife.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class SDKDatabase_Impl extends SDKDatabase {
  /**
   * Volatile, so a DAO published under the lock in getRequestAttributesDao is seen fully built by
   * threads that read it without locking.
   */
  private volatile RequestAttributesDao _requestAttributesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 4 passed to the delegate must equal the version in the @Database annotation on
    // SDKDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Primitive entity fields become NOT NULL columns, and boxed or String fields stay
        // nullable; validateMigration below must list exactly these columns with the same types
        // and nullability.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RequestAttributes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `username` TEXT, `deviceId` TEXT, `hr` INTEGER NOT NULL, `pr` INTEGER NOT NULL, `qt` INTEGER NOT NULL, `qtc` INTEGER NOT NULL, `qrs` INTEGER NOT NULL, `lead1` TEXT, `lead2` TEXT, `lead3` TEXT, `v1` TEXT, `v2` TEXT, `v3` TEXT, `v4` TEXT, `v5` TEXT, `v6` TEXT, `avL` TEXT, `avF` TEXT, `avR` TEXT, `longLead` TEXT, `createdTs` TEXT, `batteryLevel` INTEGER NOT NULL, `created-ts` TEXT, `blocked` INTEGER, `active` INTEGER, `active-ts` TEXT, `sdnn` REAL NOT NULL, `rmssd` REAL NOT NULL, `pnn50` REAL NOT NULL, `mrr` REAL NOT NULL, `value` TEXT, `findings` TEXT, `fileUrl` TEXT, `isConverted` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room keeps the schema hash in a single row with the fixed key 42, and each open compares
        // it with the hashes passed after the delegate; if it matches neither, the open fails.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6cf9fdadddbb7cacc1952d391cfbf72e\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity table and leaves room_master_table in place.
        _db.execSQL("DROP TABLE IF EXISTS `RequestAttributes`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to every callback registered on the builder, in the order they were
        // added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the invalidation tracker is set up, so observers and
        // later callbacks see a usable handle.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The capacity is 37 because RequestAttributes has 37 columns.
        final HashMap<String, TableInfo.Column> _columnsRequestAttributes = new HashMap<String, TableInfo.Column>(37);
        // The arguments are name, SQL type, NOT NULL and primary key position; id is the only key
        // column, at position 1.
        _columnsRequestAttributes.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRequestAttributes.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsRequestAttributes.put("username", new TableInfo.Column("username", "TEXT", false, 0));
        _columnsRequestAttributes.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        _columnsRequestAttributes.put("hr", new TableInfo.Column("hr", "INTEGER", true, 0));
        _columnsRequestAttributes.put("pr", new TableInfo.Column("pr", "INTEGER", true, 0));
        _columnsRequestAttributes.put("qt", new TableInfo.Column("qt", "INTEGER", true, 0));
        _columnsRequestAttributes.put("qtc", new TableInfo.Column("qtc", "INTEGER", true, 0));
        _columnsRequestAttributes.put("qrs", new TableInfo.Column("qrs", "INTEGER", true, 0));
        _columnsRequestAttributes.put("lead1", new TableInfo.Column("lead1", "TEXT", false, 0));
        _columnsRequestAttributes.put("lead2", new TableInfo.Column("lead2", "TEXT", false, 0));
        _columnsRequestAttributes.put("lead3", new TableInfo.Column("lead3", "TEXT", false, 0));
        _columnsRequestAttributes.put("v1", new TableInfo.Column("v1", "TEXT", false, 0));
        _columnsRequestAttributes.put("v2", new TableInfo.Column("v2", "TEXT", false, 0));
        _columnsRequestAttributes.put("v3", new TableInfo.Column("v3", "TEXT", false, 0));
        _columnsRequestAttributes.put("v4", new TableInfo.Column("v4", "TEXT", false, 0));
        _columnsRequestAttributes.put("v5", new TableInfo.Column("v5", "TEXT", false, 0));
        _columnsRequestAttributes.put("v6", new TableInfo.Column("v6", "TEXT", false, 0));
        _columnsRequestAttributes.put("avL", new TableInfo.Column("avL", "TEXT", false, 0));
        _columnsRequestAttributes.put("avF", new TableInfo.Column("avF", "TEXT", false, 0));
        _columnsRequestAttributes.put("avR", new TableInfo.Column("avR", "TEXT", false, 0));
        _columnsRequestAttributes.put("longLead", new TableInfo.Column("longLead", "TEXT", false, 0));
        _columnsRequestAttributes.put("createdTs", new TableInfo.Column("createdTs", "TEXT", false, 0));
        _columnsRequestAttributes.put("batteryLevel", new TableInfo.Column("batteryLevel", "INTEGER", true, 0));
        // Column names with hyphens, such as created-ts, are separate columns from camel-case
        // createdTs and must stay distinct here.
        _columnsRequestAttributes.put("created-ts", new TableInfo.Column("created-ts", "TEXT", false, 0));
        _columnsRequestAttributes.put("blocked", new TableInfo.Column("blocked", "INTEGER", false, 0));
        _columnsRequestAttributes.put("active", new TableInfo.Column("active", "INTEGER", false, 0));
        _columnsRequestAttributes.put("active-ts", new TableInfo.Column("active-ts", "TEXT", false, 0));
        _columnsRequestAttributes.put("sdnn", new TableInfo.Column("sdnn", "REAL", true, 0));
        _columnsRequestAttributes.put("rmssd", new TableInfo.Column("rmssd", "REAL", true, 0));
        _columnsRequestAttributes.put("pnn50", new TableInfo.Column("pnn50", "REAL", true, 0));
        _columnsRequestAttributes.put("mrr", new TableInfo.Column("mrr", "REAL", true, 0));
        _columnsRequestAttributes.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsRequestAttributes.put("findings", new TableInfo.Column("findings", "TEXT", false, 0));
        _columnsRequestAttributes.put("fileUrl", new TableInfo.Column("fileUrl", "TEXT", false, 0));
        _columnsRequestAttributes.put("isConverted", new TableInfo.Column("isConverted", "INTEGER", true, 0));
        _columnsRequestAttributes.put("isSynced", new TableInfo.Column("isSynced", "INTEGER", true, 0));
        // The table has no foreign keys or indices, so empty sets are expected, and any index
        // added by a migration would fail the comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysRequestAttributes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRequestAttributes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRequestAttributes = new TableInfo("RequestAttributes", _columnsRequestAttributes, _foreignKeysRequestAttributes, _indicesRequestAttributes);
        final TableInfo _existingRequestAttributes = TableInfo.read(_db, "RequestAttributes");
        // TableInfo.equals compares the name, columns, foreign keys and indices, so a migration
        // that alters one column's type or nullability throws here instead of leaving a mismatched
        // table.
        if (! _infoRequestAttributes.equals(_existingRequestAttributes)) {
          throw new IllegalStateException("Migration didn't properly handle RequestAttributes(com.ixviza.sanketlife.development.RequestAttributes).\n"
                  + " Expected:\n" + _infoRequestAttributes + "\n"
                  + " Found:\n" + _existingRequestAttributes);
        }
      }
    }, "6cf9fdadddbb7cacc1952d391cfbf72e", "48c23df714c452066ce479aceefc2584");
    // Passes the configured file name and the open callback above to whichever SQLite helper
    // factory the builder chose.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only RequestAttributes is tracked, so observers are notified only of changes to this table.
    return new InvalidationTracker(this, "RequestAttributes");
  }

  @Override
  public void clearAllTables() {
    // Room checks the calling thread before any write is made.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE runs in a transaction, so a failure ends with no rows removed.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `RequestAttributes`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full write-ahead-log checkpoint moves the deleted pages into
      // the main file; the returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside an open transaction, so compaction runs only when the caller
      // is not already inside one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RequestAttributesDao getRequestAttributesDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check under the lock stops two threads from each building one.
    if (_requestAttributesDao != null) {
      return _requestAttributesDao;
    } else {
      synchronized(this) {
        if(_requestAttributesDao == null) {
          _requestAttributesDao = new RequestAttributesDaoImpl(this);
        }
        return _requestAttributesDao;
      }
    }
  }
}
