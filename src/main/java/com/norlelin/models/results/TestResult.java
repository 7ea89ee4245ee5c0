package com.norlelin.models.results;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for every measured vital. Each subclass supplies a name, a database object and a JSON
 * payload.
 */
public abstract class TestResult {

    /**
     * This method returns the name associated with the test
     */
    public abstract String getTestName();

    /**
     * This method converts the results to an object to be stored in the db.
     */

    public abstract Object toDbObject();


    /**
     * This method returns the vital data of the test as a json object
     */

    public abstract JSONObject toVitalData() throws JSONException;


}
