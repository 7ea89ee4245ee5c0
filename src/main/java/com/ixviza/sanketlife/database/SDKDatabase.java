/*
 * Declares the Room database that holds EcgReport rows, at schema version 4, with list columns
 * converted through DoubleListConverter.
 */
package com.ixviza.sanketlife.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

import com.ixviza.sanketlife.development.EcgReport;

@Database(entities = {EcgReport.class}, version = 4, exportSchema = true)
@TypeConverters(DoubleListConverter.class)
public abstract class SDKDatabase extends RoomDatabase {

    // Holds the single database for the process once the first getInstance call has built it.
    private static volatile SDKDatabase instance;


    // Synchronized, so concurrent first calls build only one database; the Context from the first
    // call is used, and later ones are ignored.
    public static synchronized SDKDatabase getInstance(Context context){
        if(instance == null){

            instance = buildDatabase(context);

        }
        return instance;
    }

    private static SDKDatabase buildDatabase(Context context){
        // Room locates the concrete subclass of SDKDatabase and opens the file named here;
        // allowMainThreadQueries lets DAO calls run on the UI thread.
        return Room.databaseBuilder(context, SDKDatabase.class, "SDKDatabase.db")
                .allowMainThreadQueries()
                .build();
    }


    public abstract RequestAttributesDao getRequestAttributesDao();

}
