/*
 * Room data access for the RequestAttributes table, where EcgReport rows are kept. Rows are
 * inserted whole, then read or deleted by id or listed by type, and updated one flag or field at a
 * time by id.
 */
package com.ixviza.sanketlife.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.TypeConverters;

import com.ixviza.sanketlife.development.EcgReport;

import java.util.List;

@Dao
public interface RequestAttributesDao {

    /**
     * Room returns the new row's id, which the get, delete and update methods below take as their
     * key.
     */
    @Insert
    @TypeConverters({DoubleListConverter.class})
    long insert(EcgReport ecgReport);

    @Query("SELECT * FROM RequestAttributes WHERE id=:id")
    EcgReport getById(long id);

    @Query("DELETE from RequestAttributes WHERE id=:id")
    int deleteById(long id);

    /**
     * With the AUTOINCREMENT id, descending order puts the most recently inserted report first.
     */
    @Query("Select * FROM RequestAttributes WHERE type=:ecgType order by id DESC")
    List<EcgReport> getByType(String ecgType);

    @Query("Select * FROM RequestAttributes WHERE type=:ecgType AND username=:username order by id DESC")
    List<EcgReport> getByTypeAndUsername(String ecgType, String username);

    @Query("UPDATE RequestAttributes SET isConverted=:isConverted WHERE id=:id")
    long updateIsConverted(Boolean isConverted, long id);

    @Query("UPDATE RequestAttributes SET fileUrl=:fileUrl WHERE id=:id")
    long updateFileUrl(String fileUrl, long id);

    @Query("UPDATE RequestAttributes SET isSynced=:isSynced WHERE id=:id")
    long updateSyncStatus(boolean isSynced, long id);

    /**
     * Room stores booleans as INTEGER 0 or 1, so this matches updateSyncStatus(true, id).
     */
    @Query("UPDATE RequestAttributes SET isSynced=1 WHERE id=:id")
    long markUploaded(long id);

}
