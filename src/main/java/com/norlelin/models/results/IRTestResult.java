/*
 * Holds a temperature reading in Fahrenheit and Celsius, both supplied by the caller with
 * Fahrenheit first. No conversion is done between them, so nothing here keeps the two consistent.
 * Both go in that order to a ThermometerResult entity and to JSON under keys fahrenheit and
 * celsius.
 */
package com.norlelin.models.results;

import com.norlelin.services.database.entity.ThermometerResult;

import org.json.JSONException;
import org.json.JSONObject;

public class IRTestResult extends TestResult {

    private double fahrenheit;
    private double celsius;

    public double getCelsius() {
        return celsius;
    }

    public double getFahrenheit() {
        return fahrenheit;
    }

    public IRTestResult(double fahrenheit, double celsius) {
        this.fahrenheit = fahrenheit;
        this.celsius = celsius;
    }

    @Override
    public String getTestName() {
        return "Thermometer";
    }

    @Override
    public Object toDbObject() {
        return new ThermometerResult(getFahrenheit(),getCelsius());
    }

    @Override
    public JSONObject toVitalData() throws JSONException {
        JSONObject json=new JSONObject();
        json.put("fahrenheit",this.fahrenheit);
        json.put("celsius",this.celsius);
        return json;
    }
}
