/*
 * Holds a glucose level and a temperature; toDbObject passes both to a GlucoseResult entity, while
 * toVitalData puts only the glucose level, under key glucose, so the temperature reaches storage
 * but not the JSON payload.
 */
package com.norlelin.models.results;

import com.norlelin.services.database.entity.GlucoseResult;

import org.json.JSONException;
import org.json.JSONObject;

public class GlucometerResult extends TestResult {

    private double glucoLevel;
    private double temperature;

    public GlucometerResult(double glucoLevel,double temperature) {
        this.glucoLevel = glucoLevel;
        this.temperature = temperature;
    }

    @Override
    public String getTestName() {
        return "Glucose";
    }


    @Override
    public Object toDbObject() {
        return new GlucoseResult(this.glucoLevel,this.temperature);
    }

    @Override
    public JSONObject toVitalData() throws JSONException {
        JSONObject json=new JSONObject();
        json.put("glucose",this.glucoLevel);
        return json;
    }
}
