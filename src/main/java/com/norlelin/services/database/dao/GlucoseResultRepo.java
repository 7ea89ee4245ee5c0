/*
 * Wraps an ORMLite Dao for GlucoseResult rows behind CRUD, using the single DatabaseHelper from
 * getmInstance. Every method makes one Dao call; a SQLException is printed and replaced by -1 from
 * create, delete and update or by null from findById and findAll, so callers tell failure only by
 * those values.
 */
package com.norlelin.services.database.dao;

import android.content.Context;

import com.norlelin.services.database.CRUD;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.entity.GlucoseResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class GlucoseResultRepo implements CRUD {

    private DatabaseHelper helper;
    /**
     * Left null when getDao throws in the constructor.
     */
    private Dao<GlucoseResult, Integer> glucoseResultsDao = null;

    public GlucoseResultRepo(Context context) {
        helper = DatabaseHelper.getmInstance(context);
        try {
            glucoseResultsDao = helper.getDao(GlucoseResult.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int create(Object object) {
        // The cast sits outside the try, so a wrong argument type throws ClassCastException to the
        // caller.
        GlucoseResult scheduledTestResult = (GlucoseResult) object;
        int result = -1;
        try {
            // Rows inserted by ORMLite, or -1 after an exception.
            result= glucoseResultsDao.create(scheduledTestResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int delete(Object object) {
        GlucoseResult scheduledTestResult = (GlucoseResult) object;
        int result = -1;
        try {
            // Finds the row by the object's id field; 0 is returned when nothing matched, -1 when
            // the call threw.
            result= glucoseResultsDao.delete(scheduledTestResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int update(Object object) {
        GlucoseResult scheduledTestResult = (GlucoseResult) object;
        int result = -1;
        try {
            // Writes every field of the row whose id matches; returns rows changed.
            result= glucoseResultsDao.update(scheduledTestResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object findById(int id) {

        GlucoseResult scheduledTestResult = null;
        try {
            // Null covers both a missing id and a failed query.
            scheduledTestResult= glucoseResultsDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return scheduledTestResult;
    }

    @Override
    public List<?> findAll() {
        List<GlucoseResult> glucoseResults = null;
        try {
            // All rows, or null instead of an empty list on failure.
            glucoseResults = glucoseResultsDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return glucoseResults;
    }

}
