/*
 * Lets Room store a List<Double> in one TEXT column by writing it to a JSON array with Gson and
 * parsing it back on read.
 */
package com.ixviza.sanketlife.database;

import android.arch.persistence.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class DoubleListConverter {

    @TypeConverter
    public static String toJson2(List<Double> val) {
        return (new Gson()).toJson(val);
    }

    @TypeConverter
    public static List<Double> fromJson2(String val) {
        // The anonymous TypeToken subclass keeps the List<Double> element type, which erasure
        // would otherwise lose, so Gson builds Doubles.
        Type mapType = (new TypeToken<List<Double>>() {
        }).getType();
        return (new Gson()).fromJson(val, mapType);
    }
}
