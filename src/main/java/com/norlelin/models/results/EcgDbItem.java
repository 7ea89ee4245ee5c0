/*
 * Mutable holder of six string fields describing a stored ECG item. Every field starts null and is
 * filled only through its setter, so each getter returns null until the matching setter has run.
 * No field is checked or derived from another.
 */
package com.norlelin.models.results;

public class EcgDbItem {
    private String ecgResult;
    private String path;
    private String type;
    private String testId;
    private String id;
    private String date;


    public String getDate() {
        return date;
    }

    public String getEcgResult() {
        return ecgResult;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getTestId() {
        return testId;
    }

    public String getType() {
        return type;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEcgResult(String ecgResult) {
        this.ecgResult = ecgResult;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTestId(String testId) {
        this.testId = testId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
