/*
 * Holds one blood-pressure reading as three integers and gives it in the two forms the TestResult
 * contract asks for: a BPResult entity built through the getters, for storage, and a JSON object
 * keyed systole, diastole and pulse. Values are stored as given, with no range check.
 */
package com.norlelin.models.results;

import com.norlelin.services.database.entity.BPResult;

import org.json.JSONException;
import org.json.JSONObject;

public class BPTestResult extends TestResult {

    private int systole,diastole,pulse;

    public BPTestResult(int systole,int diastole,int pulse) {
        this.systole=systole;
        this.diastole=diastole;
        this.pulse=pulse;
    }

    public int getDiastole() {
        return diastole;
    }

    public int getPulse() {
        return pulse;
    }

    public int getSystole() {
        return systole;
    }

    @Override
    public String getTestName() {
        return "BP";
    }

    @Override
    public Object toDbObject() {
        return new BPResult(getSystole(),getDiastole(),getPulse());
    }

    @Override
    public JSONObject toVitalData() throws JSONException {
        JSONObject json=new JSONObject();
        json.put("systole",this.systole);
        json.put("diastole",this.diastole);
        json.put("pulse",this.pulse);
        return json;
    }
}
