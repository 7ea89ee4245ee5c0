/*
 * Handles OximeterResult rows through an ORMLite Dao obtained from the DatabaseHelper that
 * getmInstance shares. Each method performs one Dao call and swallows SQLException after printing
 * it, returning -1 from the write methods and null from findById and findAll.
 */
package com.norlelin.services.database.dao;

import android.content.Context;

import com.norlelin.services.database.CRUD;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.entity.OximeterResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class OximeterResultRepo implements CRUD {
    private DatabaseHelper helper;

    /**
     * Remains null when the constructor's getDao throws.
     */
    private Dao<OximeterResult, Integer> oximeterResultDao = null;

    public OximeterResultRepo(Context context) {
        helper = DatabaseHelper.getmInstance(context);
        try {
            oximeterResultDao = this.helper.getDao(OximeterResult.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int create(Object object) {
        // A non-OximeterResult argument throws ClassCastException here, outside the try.
        OximeterResult bpResult = (OximeterResult) object;
        int result = -1;
        try {
            // Count of rows inserted, or -1 when the insert threw.
            result= oximeterResultDao.create(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int delete(Object object) {
        OximeterResult bpResult = (OximeterResult) object;
        int result = -1;
        try {
            // Uses the object's id to find the row; 0 means no row had that id.
            result= oximeterResultDao.delete(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int update(Object object) {
        OximeterResult bpResult = (OximeterResult) object;
        int result = -1;
        try {
            // Rewrites the row matching the id; returns rows changed.
            result= oximeterResultDao.update(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object findById(int id) {
        OximeterResult bpResult = null;
        try {
            // Null when the id is absent and also when the query fails.
            bpResult= oximeterResultDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResult;
    }

    @Override
    public List<?> findAll() {
        List<OximeterResult> bpResultList = null;
        try {
            // All rows, or null on a failed query, not an empty list.
            bpResultList = oximeterResultDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResultList;
    }
}
