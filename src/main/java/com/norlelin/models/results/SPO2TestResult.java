/*
 * Holds an oxygen-saturation reading and a heart rate as integers. toDbObject builds an
 * OximeterResult with spo2 first, and toVitalData emits keys spo2 and heart_rate. The fields are
 * package-private, so other classes in this package can change them directly.
 */
package com.norlelin.models.results;

import com.norlelin.services.database.entity.OximeterResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SPO2TestResult extends TestResult {

    int spo2;
    int hr;

    public SPO2TestResult(int spo2,int hr) {
        this.spo2=spo2;
        this.hr=hr;
    }

    public int getHr() {
        return hr;
    }

    public int getSpo2() {
        return spo2;
    }

    @Override
    public String getTestName() {
        return "Oximeter";
    }

    @Override
    public Object toDbObject() {
        return new OximeterResult(getSpo2(),getHr());
    }

    @Override
    public JSONObject toVitalData() throws JSONException {
        JSONObject json=new JSONObject();
        json.put("spo2",this.spo2);
        json.put("heart_rate",this.hr);
        return json;
    }
}
