/*
 * Wraps one heart-rate value as a TestResult: toDbObject builds a HeartRateResult from it, and
 * toVitalData emits it under key heart_rate, the same key SPO2TestResult uses for its heart rate.
 */
package com.norlelin.models.results;

import com.norlelin.services.database.entity.HeartRateResult;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartRateTest extends TestResult {

    private double heartRate=0.0;

    public double getHeartRate() {
        return heartRate;
    }

    public HeartRateTest(double heartRate) {
        this.heartRate = heartRate;
    }

    @Override
    public String getTestName() {
        return "Heartrate";
    }

    @Override
    public Object toDbObject() {
        return new HeartRateResult(getHeartRate());
    }

    @Override
    public JSONObject toVitalData() throws JSONException {
        JSONObject json=new JSONObject();
        json.put("heart_rate",this.heartRate);
        return json;
    }
}
