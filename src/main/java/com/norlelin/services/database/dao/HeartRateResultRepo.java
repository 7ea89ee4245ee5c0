/*
 * Gives CRUD access to HeartRateResult rows by delegating to an ORMLite Dao built from the shared
 * DatabaseHelper. Each operation is a single Dao call; when it throws SQLException the trace is
 * printed and the method returns its fallback, -1 for writes and null for reads.
 */
package com.norlelin.services.database.dao;

import android.content.Context;

import com.norlelin.services.database.CRUD;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.entity.HeartRateResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class HeartRateResultRepo implements CRUD {

    private DatabaseHelper helper;

    /**
     * Null if getDao failed in the constructor.
     */
    private Dao<HeartRateResult, Integer> heartrateResultDao = null;

    public HeartRateResultRepo(Context context) {
        helper = DatabaseHelper.getmInstance(context);
        try {
            heartrateResultDao = this.helper.getDao(HeartRateResult.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int create(Object object) {
        // Cast before the try, so a wrong type surfaces as ClassCastException rather than -1.
        HeartRateResult bpResult = (HeartRateResult) object;
        int result = -1;
        try {
            // ORMLite reports rows inserted; -1 marks an exception.
            result= heartrateResultDao.create(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int delete(Object object) {
        HeartRateResult bpResult = (HeartRateResult) object;
        int result = -1;
        try {
            // Deletes by the object's id, so an object without its stored id removes nothing and
            // yields 0.
            result= heartrateResultDao.delete(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int update(Object object) {
        HeartRateResult bpResult = (HeartRateResult) object;
        int result = -1;
        try {
            // Updates the row with the same id; returns the count changed.
            result= heartrateResultDao.update(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object findById(int id) {
        HeartRateResult bpResult = null;
        try {
            // The int id is boxed to the Integer key; null for no match or a failed query.
            bpResult= heartrateResultDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResult;
    }

    @Override
    public List<?> findAll() {
        List<HeartRateResult> bpResultList = null;
        try {
            // Whole table, or null rather than an empty list if the query throws.
            bpResultList = heartrateResultDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResultList;
    }
}
