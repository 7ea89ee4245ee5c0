/*
 * Wraps an ORMLite Dao for ThermometerResult rows behind CRUD, built from the DatabaseHelper that
 * getmInstance shares. Each method makes one Dao call and, on SQLException, prints the trace and
 * returns -1 for create, delete and update or null for findById and findAll.
 */
package com.norlelin.services.database.dao;

import android.content.Context;

import com.norlelin.services.database.CRUD;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.entity.ThermometerResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ThermometerResultRepo implements CRUD {

    private DatabaseHelper helper;

    /**
     * Left null when the constructor's getDao throws.
     */
    private Dao<ThermometerResult, Integer> thermometerResultDao = null;

    public ThermometerResultRepo(Context context) {
        helper = DatabaseHelper.getmInstance(context);
        try {
            thermometerResultDao = this.helper.getDao(ThermometerResult.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int create(Object object) {
        // Cast before the try, so a wrong type surfaces as ClassCastException, not -1.
        ThermometerResult bpResult = (ThermometerResult) object;
        int result = -1;
        try {
            // Count of rows inserted, or -1 if the insert threw.
            result= thermometerResultDao.create(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int delete(Object object) {
        ThermometerResult bpResult = (ThermometerResult) object;
        int result = -1;
        try {
            // Finds the row by the object's id; 0 means nothing matched.
            result= thermometerResultDao.delete(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int update(Object object) {
        ThermometerResult bpResult = (ThermometerResult) object;
        int result = -1;
        try {
            // Rewrites the row with this id; returns rows changed.
            result= thermometerResultDao.update(bpResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object findById(int id) {
        ThermometerResult bpResult = null;
        try {
            // The int is boxed to the Integer key; null both for no match and for a thrown query.
            bpResult= thermometerResultDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResult;
    }

    @Override
    public List<?> findAll() {
        List<ThermometerResult> bpResultList = null;
        try {
            // All rows, or null instead of an empty list on failure.
            bpResultList = thermometerResultDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bpResultList;
    }
}
