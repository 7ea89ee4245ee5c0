/*
 * Maps CRUD calls onto an ORMLite Dao for PulseResult rows, built from the DatabaseHelper held by
 * getmInstance. A SQLException in any call is printed and turned into -1 for create, delete and
 * update, or null for findById and findAll.
 */
package com.norlelin.services.database.dao;

import android.content.Context;

import com.norlelin.services.database.CRUD;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.entity.PulseResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class PulseResultRepo implements CRUD {
    private DatabaseHelper helper;

    /**
     * Null if the constructor's getDao call throws.
     */
    private Dao<PulseResult, Integer> pulseResultDao = null;

    public PulseResultRepo(Context context) {
        helper = DatabaseHelper.getmInstance(context);
        try {
            pulseResultDao = this.helper.getDao(PulseResult.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int create(Object object) {
        // The cast runs before the try, so a wrong type reaches the caller as ClassCastException.
        PulseResult bpResult = (PulseResult) object;
        int result = -1;
        try {
            // ORMLite returns rows inserted; -1 signals an exception.
            result= pulseResultDao.create(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int delete(Object object) {
        PulseResult bpResult = (PulseResult) object;
        int result = -1;
        try {
            // Matches on the object's id field; returns 0 if no such row exists.
            result= pulseResultDao.delete(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int update(Object object) {
        PulseResult bpResult = (PulseResult) object;
        int result = -1;
        try {
            // Updates the row sharing this id; returns rows changed.
            result= pulseResultDao.update(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object findById(int id) {
        PulseResult bpResult = null;
        try {
            // The int is boxed to the Integer key; null for a missing id or a thrown query.
            bpResult= pulseResultDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResult;
    }

    @Override
    public List<?> findAll() {
        List<PulseResult> bpResultList = null;
        try {
            // Every row, or null if the query fails.
            bpResultList = pulseResultDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResultList;
    }
}
