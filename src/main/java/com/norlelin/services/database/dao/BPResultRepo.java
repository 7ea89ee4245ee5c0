/*
 * Stores and loads BPResult rows through an ORMLite Dao taken from the DatabaseHelper shared via
 * getmInstance. Each method casts its argument, makes one Dao call and, on SQLException, prints
 * the trace and returns -1 for writes or null for lookups.
 */
package com.norlelin.services.database.dao;

import android.content.Context;

import com.norlelin.services.database.CRUD;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.entity.BPResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class BPResultRepo implements CRUD {
    private DatabaseHelper helper;

    /**
     * Stays null if getDao throws in the constructor.
     */
    private Dao<BPResult, Integer> bpResultDao = null;

    public BPResultRepo(Context context) {
        helper = DatabaseHelper.getmInstance(context);
        try {
            bpResultDao = this.helper.getDao(BPResult.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int create(Object object) {
        // A wrong type throws ClassCastException here, outside the try, so it reaches the caller.
        BPResult bpResult = (BPResult) object;
        int result = -1;
        try {
           // ORMLite returns the number of rows inserted; -1 means the insert threw.
           result= bpResultDao.create(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int delete(Object object) {
        BPResult bpResult = (BPResult) object;
        int result = -1;
        try {
            // Matches on the id field, so the object must carry the id it was stored under; 0
            // means no row matched.
            result= bpResultDao.delete(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int update(Object object) {
        BPResult bpResult = (BPResult) object;
        int result = -1;
        try {
            result= bpResultDao.update(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object findById(int id) {
        BPResult bpResult = null;
        try {
            // The int is boxed to the Integer key; null both when no row has this id and when the
            // query throws.
            bpResult= bpResultDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResult;
    }

    @Override
    public List<?> findAll() {
        List<BPResult> bpResultList = null;
        try {
            // Every row of the table, or null rather than an empty list if the query fails.
            bpResultList = bpResultDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResultList;
    }
}
