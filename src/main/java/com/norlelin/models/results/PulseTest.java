/*
 * Wraps one pulse value as a TestResult: it becomes a PulseResult entity for storage and a JSON
 * object with the single key pulse. The value is a double here, while BPTestResult carries pulse
 * as an int.
 */
package com.norlelin.models.results;

import com.norlelin.services.database.entity.PulseResult;

import org.json.JSONException;
import org.json.JSONObject;

public class PulseTest extends TestResult {

    private double pulse=0.0;

    public double getPulse() {
        return pulse;
    }

    public PulseTest(double pulse) {
        this.pulse = pulse;
    }

    @Override
    public String getTestName() {
        return "Pulse";
    }

    @Override
    public Object toDbObject() {
        return new PulseResult(getPulse());
    }

    @Override
    public JSONObject toVitalData() throws JSONException {
        JSONObject json=new JSONObject();
        json.put("pulse",this.pulse);
        return json;
    }
}
