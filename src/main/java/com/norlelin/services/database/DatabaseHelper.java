package com.norlelin.services.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norlelin.services.database.entity.BPResult;
import com.norlelin.services.database.entity.GlucoseResult;
import com.norlelin.services.database.entity.HeartRateResult;
import com.norlelin.services.database.entity.OximeterResult;
import com.norlelin.services.database.entity.PulseResult;
import com.norlelin.services.database.entity.ScheduledECGTestResult;
import com.norlelin.services.database.entity.ScheduledTestResult;
import com.norlelin.services.database.entity.ThermometerResult;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * One helper is shared per process, built from the context of the first caller.
     */
    public static DatabaseHelper mInstance = null;

    // name of the database file
    private static final String DATABASE_NAME = "norlelin.sqlite";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // open the database right away so the tables get created
        getWritableDatabase();
    }


    public static DatabaseHelper getmInstance(Context context) {
        if (null == mInstance) {
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }


    /**
     * The database is closed after the statement runs; the next getWritableDatabase call reopens
     * it.
     */
    public void executeQuery(String query){
        SQLiteDatabase dataBase = this.getWritableDatabase();
        dataBase.execSQL(query);
        dataBase.close();
    }




    /**
     * Runs once, when the database file is first created, and makes the table of each result
     * entity that a repo in dao reads. A SQLException is rethrown unchecked, so opening the
     * database fails.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ScheduledTestResult.class);
            TableUtils.createTable(connectionSource, ScheduledECGTestResult.class);
            TableUtils.createTable(connectionSource, BPResult.class);
            TableUtils.createTable(connectionSource, GlucoseResult.class);
            TableUtils.createTable(connectionSource, HeartRateResult.class);
            TableUtils.createTable(connectionSource, OximeterResult.class);
            TableUtils.createTable(connectionSource, PulseResult.class);
            TableUtils.createTable(connectionSource, ThermometerResult.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty, so raising DATABASE_VERSION changes no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {

    }
}
