/*
 * Immutable pair of ECG and respiration sample values with a time string; the no-argument
 * constructor leaves both values at 0.0 and the time empty rather than null.
 */
package com.norlelin.models.results;

public class GraphPoints {

    private double ecgPoint=0.0;
    private double respirationPoint =0.0;
    private String time="";

    public GraphPoints(){}

    public GraphPoints(double ecgPoint, double respirationPoint, String time) {
        this.ecgPoint = ecgPoint;
        this.respirationPoint = respirationPoint;
        this.time = time;
    }

    public double getEcgPoint() {
        return ecgPoint;
    }

    public double getRespirationPoint() {
        return respirationPoint;
    }

    public String getTime() {
        return time;
    }
}
