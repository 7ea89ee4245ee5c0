/*
 * Gives CRUD access to ScheduledTestResult rows via an ORMLite Dao from the DatabaseHelper shared
 * by getmInstance; ResultUploadService takes the first row from findAll and deletes it once
 * uploaded. Failures are printed and mapped to -1 for writes and null for reads.
 */
package com.norlelin.services.database.dao;

import android.content.Context;

import com.norlelin.services.database.CRUD;
import com.norlelin.services.database.DatabaseHelper;
import com.norlelin.services.database.entity.ScheduledTestResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class ScheduledTestResultRepo implements CRUD {

    private DatabaseHelper helper;

    /**
     * Null if the constructor could not obtain the Dao.
     */
    private Dao<ScheduledTestResult, Integer> scheduledTestResultDao = null;

    /**
     * Catches any Exception from getDao as well as SQLException, so the constructor itself never
     * throws from that call and leaves the Dao null instead.
     */
    public ScheduledTestResultRepo(Context context) {
        helper = DatabaseHelper.getmInstance(context);
        try {
            scheduledTestResultDao = this.helper.getDao(ScheduledTestResult.class);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int create(Object object) {
        // A wrong argument type throws ClassCastException here, before the try.
        ScheduledTestResult scheduledTestResult = (ScheduledTestResult) object;
        int result = -1;
        try {
            // ORMLite reports rows inserted; -1 marks an exception.
            result= scheduledTestResultDao.create(scheduledTestResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int delete(Object object) {
        // The cast is outside the try, so even the broad catch below does not cover a wrong type.
        ScheduledTestResult scheduledTestResult = (ScheduledTestResult) object;
        int result = -1;
        try {
            // Deletes by id; any Exception from this call, not just SQLException, leads to -1, and
            // 0 means no row matched.
            result= scheduledTestResultDao.delete(scheduledTestResult);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int update(Object object) {
        ScheduledTestResult scheduledTestResult = (ScheduledTestResult) object;
        int result = -1;
        try {
            // Updates the row with the matching id; returns rows changed.
            result= scheduledTestResultDao.update(scheduledTestResult);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object findById(int id) {

        ScheduledTestResult scheduledTestResult = null;
        try {
            // Null for a missing id or a failed query.
            scheduledTestResult= scheduledTestResultDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return scheduledTestResult;
    }

    @Override
    public List<ScheduledTestResult> findAll() {
        List<ScheduledTestResult> scheduledTestResults = null;
        try {
            scheduledTestResults = scheduledTestResultDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return scheduledTestResults;
    }

}
