/*
 * Reads and writes ScheduledECGTestResult rows through an ORMLite Dao from the shared
 * DatabaseHelper; ResultUploadService lists these rows with findAll and deletes each after its
 * upload succeeds. Each method is one Dao call that prints a SQLException and then returns -1 for
 * writes or null for reads.
 */
package com.norlelin.services.database.dao;

import android.content.Context;

import com.norlelin.services.database.CRUD;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.entity.ScheduledECGTestResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ScheduledECGTestResultRepo implements CRUD {

    private DatabaseHelper helper;

    /**
     * Stays null when getDao throws in the constructor.
     */
    private Dao<ScheduledECGTestResult, Integer> scheduledTestResultDao = null;

    public ScheduledECGTestResultRepo(Context context) {
        helper = DatabaseHelper.getmInstance(context);
        try {
            scheduledTestResultDao = this.helper.getDao(ScheduledECGTestResult.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int create(Object object) {
        // Cast outside the try, so a wrong type throws ClassCastException to the caller.
        ScheduledECGTestResult scheduledTestResult = (ScheduledECGTestResult) object;
        int result = -1;
        try {
            // Rows inserted by ORMLite, or -1 after an exception.
            result= scheduledTestResultDao.create(scheduledTestResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int delete(Object object) {
        ScheduledECGTestResult scheduledTestResult = (ScheduledECGTestResult) object;
        int result = -1;
        try {
            // Removes the row whose id matches the object's id; ResultUploadService does not read
            // the count returned.
            result= scheduledTestResultDao.delete(scheduledTestResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int update(Object object) {
        ScheduledECGTestResult scheduledTestResult = (ScheduledECGTestResult) object;
        int result = -1;
        try {
            // Rewrites the row with the same id; returns rows changed.
            result= scheduledTestResultDao.update(scheduledTestResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object findById(int id) {

        ScheduledECGTestResult scheduledTestResult = null;
        try {
            // Null when no row has this id or when the query throws.
            scheduledTestResult= scheduledTestResultDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return scheduledTestResult;
    }

    @Override
    public List<ScheduledECGTestResult> findAll() {
        List<ScheduledECGTestResult> scheduledTestResults = null;
        try {
            scheduledTestResults = scheduledTestResultDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return scheduledTestResults;
    }

}
