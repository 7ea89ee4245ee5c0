/*
 * Collects an ECG session's waveform samples and derived values and turns them into a JSON
 * payload. Callers append points and respiration rates as they arrive and set hrv, result and
 * respiration through setters. toVitalData then wraps each point as an object keyed ecg_value and
 * reports the averaged respiration rate. toDbObject returns null, so callers get no database
 * entity from this type.
 */
package com.norlelin.models.results;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECGResult extends TestResult {

    private List<Double> graphPoints=new ArrayList<>();
    private List<Integer> respirationRates=new ArrayList<>();
    private double hrv=0.0;
    private String result="";
    private int respiration=0;

    public void addGraphPoints(double point){

        graphPoints.add(point);

    }

    public void addGraphPoints(List<Double> points){
        graphPoints.addAll(points);
    }

    public void addRespirationRates(List<Integer> points){
        respirationRates.addAll(points);
    }


    public List<Double> getGraphPoints() {
        return graphPoints;
    }

    public double getHrv() {
        return hrv;
    }

    public int getRespiration() {
        return respiration;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String getTestName() {
        return "ECG";
    }

    /**
     * Replaces the list, so points added earlier are dropped; the caller's list is kept by
     * reference, so later changes to it show up here.
     */
    public void setGraphPoints(ArrayList<Double> graphPoints) {
        this.graphPoints = graphPoints;
    }

    public void setHrv(double hrv) {
        this.hrv = hrv;
    }

    public void setRespiration(int respiration) {
        this.respiration = respiration;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Integer mean, truncated by long division: rates 12, 13 and 15 give 40/3 = 13. An empty list
     * gives 0 instead of dividing by zero.
     */
    private long getAvgRespiration(){
        int size=respirationRates.size();
        long sum=0;
        for(int rate:respirationRates){
            sum+=rate;
        }

        return size>0?sum/size:0;
    }

    @Override
    public Object toDbObject() {
        return null;
    }

    @Override
    public JSONObject toVitalData() throws JSONException {
        JSONObject json=new JSONObject();
        JSONArray points=new JSONArray();
        for(double point:graphPoints){
            JSONObject jsonPoint=new JSONObject();
            jsonPoint.put("ecg_value",point);
            points.put(jsonPoint);
        }
        json.put("points",points);
        json.put("hrv",hrv);
        // The JSON respiration value comes from the averaged rate list, not from the field set by
        // setRespiration.
        json.put("respiration",getAvgRespiration());
        json.put("result",result);
        return json;

    }
}
