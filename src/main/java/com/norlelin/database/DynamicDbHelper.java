package com.norlelin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlelin.models.results.EcgDbItem;

import java.util.ArrayList;

/**
 * The local queue of ECG reports (PDF files) that could not be uploaded yet, one EcgDbItem a row.
 * HomeScreen re-sends today's rows when the network returns; a schedule with a row counts as done
 * offline. All values go to SQLite as bound parameters.
 */
public class DynamicDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "norlelin_dynamic.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE = "ecg_queue";
    private static final String COL_ID = "id";
    private static final String COL_DATE = "date";
    private static final String COL_PATH = "path";
    private static final String COL_RESULT = "ecg_result";
    private static final String COL_TEST_ID = "test_id";
    private static final String COL_TYPE = "type";

    private static final String[] COLUMNS = {COL_ID, COL_DATE, COL_PATH, COL_RESULT, COL_TEST_ID, COL_TYPE};

    public DynamicDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_DATE + " TEXT, "
                + COL_PATH + " TEXT, "
                + COL_RESULT + " TEXT, "
                + COL_TEST_ID + " TEXT, "
                + COL_TYPE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Queues one report; the row id is assigned here and written back into the item. */
    public synchronized void addEcgToDb(EcgDbItem item) {
        ContentValues values = new ContentValues();
        values.put(COL_DATE, item.getDate());
        values.put(COL_PATH, item.getPath());
        values.put(COL_RESULT, item.getEcgResult());
        values.put(COL_TEST_ID, item.getTestId());
        values.put(COL_TYPE, item.getType());
        long id = getWritableDatabase().insert(TABLE, null, values);
        if (id >= 0) {
            item.setId(String.valueOf(id));
        }
    }

    /** The rows queued on the given day ("yyyy-MM-dd"), oldest first. */
    public synchronized ArrayList<EcgDbItem> getTodayEcgs(String date) {
        return select(COL_DATE, date);
    }

    /** The rows queued for one schedule (test id). */
    public synchronized ArrayList<EcgDbItem> getEcgById(String testId) {
        return select(COL_TEST_ID, testId);
    }

    /** Removes the rows of one report file. */
    public synchronized void deleteECG(String path) {
        if (path == null) {
            getWritableDatabase().delete(TABLE, COL_PATH + " IS NULL", null);
        } else {
            getWritableDatabase().delete(TABLE, COL_PATH + " = ?", new String[]{path});
        }
    }

    /** Rows whose column equals value (null matches NULL). */
    private ArrayList<EcgDbItem> select(String column, String value) {
        ArrayList<EcgDbItem> items = new ArrayList<>();
        String where = value == null ? column + " IS NULL" : column + " = ?";
        String[] args = value == null ? null : new String[]{value};
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, COL_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                EcgDbItem item = new EcgDbItem();
                item.setId(String.valueOf(cursor.getLong(0)));
                item.setDate(cursor.getString(1));
                item.setPath(cursor.getString(2));
                item.setEcgResult(cursor.getString(3));
                item.setTestId(cursor.getString(4));
                item.setType(cursor.getString(5));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
